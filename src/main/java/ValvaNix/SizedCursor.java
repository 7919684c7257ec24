package ValvaNix;

/**
 * A cursor that knows how many rows it has before reading them.
 */
public interface SizedCursor extends RowCursor {
  /**
   * The full row count, not the number of rows read so far.
   */
  int getSize() throws Exception;
}
