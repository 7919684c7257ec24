package ValvaNix;

/**
 * A pointer to the same storage position as the pointer it was made from.
 */
class BufferPointer extends PointerBase {
    public BufferPointer(Storage storage, int offset) {
        // It has no state of its own; everything it holds is PointerBase's.
        super(storage, offset);
    }
}
