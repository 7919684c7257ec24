package ValvaNix;

/**
 * A select-list entry bound to the table column it reads; null when it reads none.
 */
public class SelectItem {
  private final ColumnDefinition column;

  public SelectItem(ColumnDefinition column) {
    this.column = column;
  }

  /**
   * Null is a legal value here, so check it before use.
   */
  public ColumnDefinition getColumn() {
    return column;
  }
}
