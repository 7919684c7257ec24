package ValvaNix;

/**
 * One element of a segment.
 */
class Element {

    /**
     * Starts empty, so an element that was never set reads as "" rather than null.
     */
    private String value = "";
    private ElementDefinition definition;

    public String getValue() {
        return this.value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * The text as read. The fixed-width records escape nothing, so it is the value.
     */
    public String getRawText() {
        return this.value;
    }

    public void setDefinition(ElementDefinition definition) {
        this.definition = definition;
    }
}
