package ValvaNix;

import java.util.ArrayList;

/**
 * A row of values, in the order of its columns.
 */
public class Row extends ArrayList<ColumnValue> {
  public ColumnValue getColumnValue(int index) {
    // The index counts from 0, unlike JDBC columns; an index out of range throws.
    return get(index);
  }
}
