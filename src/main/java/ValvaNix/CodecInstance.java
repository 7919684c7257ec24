package ValvaNix;

/**
 * A codec made by a CodecFactory.
 */
interface CodecInstance
{
}
