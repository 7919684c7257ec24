package ValvaNix;

/**
 * A position in a Storage; a pointer without storage holds its value itself.
 */
abstract class PointerBase {
    protected Storage storage;
    protected int offset;

    protected PointerBase(Storage storage, int offset) {
        this.storage = storage;
        this.offset = offset;
    }

    /**
     * Leaves storage null and offset 0, so the pointer holds its value itself.
     */
    protected PointerBase() {
    }
}
