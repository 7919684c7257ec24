package ValvaNix;

/**
 * The position of a column in the rows of a table.
 */
public class ColumnIndex {
  private final int position;

  /**
   * Any int is taken; no range is checked.
   */
  public ColumnIndex(int position) {
    this.position = position;
  }
}
