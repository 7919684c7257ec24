package ValvaNix;

/**
 * What a CodecFactory makes a codec from.
 */
class CodecModel
{
}
