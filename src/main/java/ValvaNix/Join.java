package ValvaNix;

/**
 * A table joined to the FROM table.
 */
public class Join {
  private final ColumnDefinition table;

  public Join(ColumnDefinition table) {
    this.table = table;
  }

  public ColumnDefinition getTable() {
    return table;
  }
}
