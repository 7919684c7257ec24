package ValvaNix;

import java.util.ArrayList;
import java.util.List;

/**
 * The elements a segment holds, in order, and the parse context of the transaction it belongs to.
 */
class SegmentDefinition extends TaggedDefinition {

    private final List<ElementDefinition> elements = new ArrayList<>();
    private String name;
    private ParseContext context;

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Drops the elements only; the name and the attached context stay as they were.
     */
    public void clear() {
        this.elements.clear();
    }

    public int getElementCount() {
        return this.elements.size();
    }

    /**
     * The index runs from 0 to getElementCount() - 1; any other index throws
     * IndexOutOfBoundsException.
     */
    public ElementDefinition getElementAt(int index) {
        return this.elements.get(index);
    }

    /**
     * Only the maximum length is kept: the records are read and written by width alone.
     */
    public void addElement(String name, int type, int minLength, int maxLength, boolean required, String description) {
        this.elements.add(new ElementDefinition(maxLength));
    }

    public void attachContext(ParseContext context) {
        this.context = context;
    }
}
