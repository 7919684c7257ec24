package ValvaNix;

/**
 * A cursor over the rows of another.
 */
public interface WrappingCursor extends RowCursor {
  /**
   * The cursor this one reads its rows from.
   */
  RowCursor getInner();
}
