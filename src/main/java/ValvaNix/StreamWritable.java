package ValvaNix;

/**
 * Takes decoded bytes.
 */
public interface StreamWritable {
    /**
     * Takes count bytes of the array, starting at index.
     */
    void write(byte[] bytes, int index, int count);
}
