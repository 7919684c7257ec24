package ValvaNix;

import java.util.ArrayList;
import java.util.List;

/**
 * One segment of an EDI file: its tag, its elements in order, and its definition once known.
 */
class Segment {

    private final String tag;
    private final List<Element> elements = new ArrayList<>();
    /**
     * Null until setDefinition is called.
     */
    private SegmentDefinition definition;

    public Segment(String tag) {
        this.tag = tag;
    }

    public String getTag() {
        return this.tag;
    }

    public SegmentDefinition getDefinition() {
        return this.definition;
    }

    public void setDefinition(SegmentDefinition definition) {
        this.definition = definition;
    }

    public int getElementCount() {
        return this.elements.size();
    }

    public Element getElement(int index) {
        return this.elements.get(index);
    }

    public void addElement(Element element) {
        this.elements.add(element);
    }

    /**
     * The value of the element at index, or "" when the segment has no such element.
     */
    public String getElementText(int index) {
        // Indexes past the end read as "" instead of throwing; a negative index still throws.
        return index < this.elements.size() ? this.elements.get(index).getValue() : "";
    }

    /**
     * Adds empty elements up to index where the segment is shorter.
     */
    public void setElementValue(int index, String value) {
        // Pads so positions stay fixed: index 3 on a two-element segment adds elements 2 and 3,
        // then sets 3.
        while (this.elements.size() <= index) {
            this.elements.add(new Element());
        }
        this.elements.get(index).setValue(value);
    }
}
