package ValvaNix;

import java.util.HashMap;
import java.util.Vector;

/**
 * The row a request is building: the name map its rows share and the current row.
 */
public class RowContext {
  private HashMap<String, Integer> columnIndexes = new HashMap<String, Integer>();
  /**
   * The first row shares the context's name map.
   */
  private ResponseEntry row = new ResponseEntry(columnIndexes, new Vector<Object>());

  public HashMap<String, Integer> getColumnIndexes() {
    return columnIndexes;
  }

  public void setColumnIndexes(HashMap<String, Integer> columnIndexes) {
    // Rows made later share the new map; the current row keeps the map it was made with.
    this.columnIndexes = columnIndexes;
  }

  public Vector<Object> createRow() {
    // A fresh empty vector, not tied to the current row.
    return new Vector<Object>();
  }

  public void setRow(Vector<Object> values) {
    // The new row shares the current name map, so its indexes match those of the earlier rows.
    row = new ResponseEntry(columnIndexes, values);
  }

  void setRow(ResponseEntry entry) {
    // The entry keeps its own name map, which may differ from columnIndexes.
    row = entry;
  }

  public ResponseEntry getRow() {
    return row;
  }

  /**
   * Rows are always kept until the statement has all of them, so this changes nothing.
   */
  public void setBuffered(boolean buffered) {
  }

  /**
   * Every column of the row is passed on, so this changes nothing.
   */
  public void setColumns(String columns) {
  }
}
