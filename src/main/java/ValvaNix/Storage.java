package ValvaNix;

import java.nio.ByteBuffer;

/**
 * Fixed-size memory that pointers address by byte offset.
 */
class Storage {
    private final ByteBuffer bytes;

    public Storage(int size) {
        this.bytes = ByteBuffer.allocate(size);
    }

    /**
     * ByteBuffer reads big-endian at a byte offset; offset + 8 must not pass the size.
     */
    public long readLong(int offset) {
        return bytes.getLong(offset);
    }

    public void writeLong(int offset, long value) {
        bytes.putLong(offset, value);
    }
}
