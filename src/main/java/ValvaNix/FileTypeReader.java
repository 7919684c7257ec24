package ValvaNix;

/**
 * The reader of an EDI file, handed to a format's readSegment.
 */
class FileTypeReader {
}
