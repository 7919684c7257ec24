package ValvaNix;

/**
 * A RowReader that knows where it is: the number of its current row, from 1.
 */
public interface RowCursor extends RowReader {
  int getRowNumber();
}
