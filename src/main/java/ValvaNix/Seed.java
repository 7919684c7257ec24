package ValvaNix;

/**
 * The point the tables start from, in its 57-byte RFC 8032 encoding.
 */
class Seed {
    /**
     * Starts as the shared Constants.EMPTY_BYTES array, so assign a new array here rather than
     * writing into it.
     */
    byte[] encoded = Constants.EMPTY_BYTES;
}
