package ValvaNix;

/**
 * A value of a row under its column; a literal has no column.
 */
public class ColumnValue {
  private final ColumnKey column;
  private final Object value;

  public ColumnValue(ColumnKey column, Object value) {
    this.column = column;
    this.value = value;
  }

  public ColumnKey getColumn() {
    return column;
  }

  public Object getValue() {
    return value;
  }

  public String getColumnName() {
    // Works only for values with a column; a literal's column is null, and this call then throws.
    return column.getName();
  }
}
