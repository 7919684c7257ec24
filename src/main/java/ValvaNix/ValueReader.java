package ValvaNix;

/**
 * Reads the message imprint SEQUENCE (hash algorithm and hash) of a time-stamp token's TSTInfo.
 */
class ValueReader extends SequenceReader {
}
