package ValvaNix;

/**
 * A column of one of a statement's tables (named by its alias) and its position in that table's
 * rows; the key of a PredicateMap is the column it constrains.
 */
public class ColumnKey {
  private final ColumnDefinition table;
  private final String name;
  /**
   * Not final, because setIndex moves the key to another position.
   */
  private int index;

  public ColumnKey(ColumnDefinition table, String name, int index) {
    this.table = table;
    this.name = name;
    this.index = index;
  }

  public String getName() {
    return name;
  }

  public ColumnDefinition getTable() {
    return table;
  }

  public String getTableName() {
    // Null when the key has no table.
    return table == null ? null : table.getName();
  }

  public int getIndex() {
    return index;
  }

  public void setIndex(int index) {
    this.index = index;
  }

  /**
   * The key's column: a key is its column.
   */
  public ColumnKey getColumn() {
    return this;
  }

  public ColumnKey copy() {
    // A copy can take its own index without changing this key.
    return new ColumnKey(table, name, index);
  }

  /**
   * The column as an operand of a condition, qualified with its table.
   */
  public Operand getValueRef() {
    ColumnReference ref = new ColumnReference(name, (String) null);
    // The table is attached as an object rather than by its name.
    ref.setTableRef(table);
    return ref;
  }
}
