/*
 * Holds one long value, either in its own field when no storage is attached or 8 bytes past the
 * offset in the attached storage. advance moves the offset by whole entries, so the same pointer
 * can step through a run of entries.
 */
package ValvaNix;

class CursorPointer extends PointerBase {
    private long localValue;

    public CursorPointer(Storage storage, int offset) {
        super(storage, offset);
    }

    public CursorPointer() {
        super();
    }

    public long getValue() {
        if (storage == null) {
            return localValue;
        } else {
            return storage.readLong(offset + 8);
        }
    }

    public void setValue(long v) {
        if (storage == null) {
            localValue = v;
        } else {
            storage.writeLong(offset + 8, v);
        }
    }

    /**
     * The new BufferPointer shares this pointer's storage and current offset, so it addresses the
     * same entry.
     */
    public static BufferPointer toBufferPointer(CursorPointer pointer) {
        return new BufferPointer(pointer.storage, pointer.offset);
    }

    // Each entry takes 16 bytes, so the long 8 bytes past its offset stays inside it.
    public int advance(int delta) {
        // Example: offset 32 and delta 2 give 32 + 2 * 16 = 64; a negative delta moves backwards.
        offset = offset + delta * 16;
        return offset;
    }
}
