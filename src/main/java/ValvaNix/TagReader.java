package ValvaNix;

/**
 * Reads the version INTEGER of a time-stamp token's TSTInfo.
 */
class TagReader extends IntegerReader {
}
