package ValvaNix;

/**
 * A modulus of wordCount 32-bit words: 2^(32*(wordCount-1)+topBit) less the number whose termCount
 * words, least significant first, are terms.
 */
class Params {
    /**
     * With wordCount 8 and topBit 32 the power is 2^(32*7+32) = 2^256.
     */
    final int wordCount;
    final int topBit;
    final int termCount;
    /**
     * Only the first termCount entries are meant.
     */
    final int[] terms;

    Params(int wordCount, int topBit, int termCount, int[] terms) {
        this.wordCount = wordCount;
        this.topBit = topBit;
        this.termCount = termCount;
        this.terms = terms;
    }
}
