package ValvaNix;

/**
 * Reads the rows of a result, one at a time.
 */
public interface RowReader {
}
