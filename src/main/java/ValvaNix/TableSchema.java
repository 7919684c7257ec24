package ValvaNix;

import java.util.ArrayList;

/**
 * The columns of a table, and the inputs of its script.
 */
public class TableSchema {
  private final ColumnMetadata[] columns;
  private final ArrayList<ColumnMetadata> inputs;

  public TableSchema(ArrayList<ColumnMetadata> columns, ArrayList<ColumnMetadata> inputs) {
    // The columns are copied into an array, while the inputs list is kept as given, so changes to
    // it show here.
    this.columns = columns.toArray(new ColumnMetadata[0]);
    this.inputs = inputs;
  }

  public ColumnMetadata[] getColumns() {
    return columns;
  }

  public int getColumnCount() {
    return columns.length;
  }

  public ArrayList<ColumnMetadata> getInputs() {
    return inputs;
  }

  public ColumnMetadata getColumnAt(int index) {
    return columns[index];
  }

  /**
   * The column or input of that name, or null when the table has none.
   */
  public ColumnMetadata getColumn(String name) throws SqlException {
    // Columns are searched before inputs, so a column wins over an input of the same name; case is
    // ignored.
    for (ColumnMetadata column : columns) {
      if (Strings.equalsIgnoreCase(column.getName(), name)) {
        return column;
      }
    }
    for (ColumnMetadata column : inputs) {
      if (Strings.equalsIgnoreCase(column.getName(), name)) {
        return column;
      }
    }
    return null;
  }
}
