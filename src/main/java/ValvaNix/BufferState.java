/*
 * Holds a byte buffer together with a read position into it.
 */
package ValvaNix;

class BufferState {
    public int readIndex = -1;
    public byte[] buffer = Constants.EMPTY_BYTES;
}
