package ValvaNix;

/**
 * A definition found by the tag that starts its segments.
 */
class TaggedDefinition {

    /**
     * null until setTag is called.
     */
    private String tag;

    public void setTag(String tag) {
        this.tag = tag;
    }
}
