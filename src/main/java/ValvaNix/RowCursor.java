package ValvaNix;

/**
 * A RowReader that knows where it is: the number of its current row, from 1.
 */
public interface RowCursor extends RowReader {
  int getRowNumber();

  /**
   * Moves to the next row; false when there is none.
   */
  boolean hasNext() throws Exception;

  /**
   * Read values only after hasNext(); each call of hasNext moves on, so calling it twice skips a
   * row.
   */
  Object getValue(int index) throws Exception;

  /**
   * The number of rows.
   */
  int getCount() throws Exception;

  void close() throws Exception;
}
