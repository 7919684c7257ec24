package ValvaNix;

/**
 * The separators of an EDI file; the NUL character means the format has none.
 */
class DelimiterSet {

    /**
     * Unset fields stay NUL, which the class reads as "this format has no such separator".
     */
    char elementSeparator;
    char subElementSeparator;
    char repetitionSeparator;
    char segmentTerminator;
    char componentSeparator;

    public void setElementSeparator(char c) {
        this.elementSeparator = c;
    }

    public void setSubElementSeparator(char c) {
        this.subElementSeparator = c;
    }

    public void setRepetitionSeparator(char c) {
        this.repetitionSeparator = c;
    }

    public void setSegmentTerminator(char c) {
        this.segmentTerminator = c;
    }

    public void setComponentSeparator(char c) {
        this.componentSeparator = c;
    }
}
