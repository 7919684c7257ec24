package ValvaNix;

/**
 * A column named in a statement, with the alias it is selected under, if any.
 */
public class ColumnReference extends NamedItem {
  private final String alias;
  private ColumnDefinition tableRef;

  public ColumnReference(String name, String alias) {
    // A selected column has an alias, which may be null, and no value.
    super(name, null);
    this.alias = alias;
  }

  /**
   * A column and the value given for it.
   */
  public ColumnReference(String name, Operand value) {
    super(name, value);
    // A column that has a value is never aliased.
    this.alias = null;
  }

  @Override
  public String getAlias() {
    return alias;
  }

  /**
   * The table the column is qualified with, as Team.Summary; null when it is not qualified.
   */
  public ColumnDefinition getTableRef() {
    return tableRef;
  }

  public void setTableRef(ColumnDefinition tableRef) {
    this.tableRef = tableRef;
  }
}
