package ValvaNix;

/**
 * One element of a segment definition; in a fixed-width record its maximum length is its width.
 */
class ElementDefinition {

    private final int maxLength;

    public ElementDefinition(int maxLength) {
        this.maxLength = maxLength;
    }

    public int getMaxLength() {
        return this.maxLength;
    }
}
