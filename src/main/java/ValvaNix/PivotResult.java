package ValvaNix;

import java.util.Arrays;
import java.util.List;

/**
 * The cells of a pivot's group, one for each pivot value, after the group's columns. With count
 * aggregation a cell without a value counts 0.
 */
public class PivotResult extends ResultTable {
  private final int offset;
  private final List<String> pivotValues;
  private final boolean countAggregation;
  private final Object[] values;

  public PivotResult(ColumnInfo[] groupColumns, List<String> pivotValues, boolean countAggregation) {
    // Pivot cells follow the group columns. With two group columns, index 3 is the cell of pivot
    // value 1.
    this.offset = groupColumns.length;
    this.pivotValues = pivotValues;
    this.countAggregation = countAggregation;
    this.values = new Object[pivotValues.size()];
  }

  /**
   * Puts the value into the cells of the pivot value the value's column is named by.
   */
  public void add(ColumnValue cell) {
    for (int i = 0; i < values.length; i++) {
      // Names match case-insensitively, and a column matching no pivot value is dropped.
      if (Strings.equalsIgnoreCase(pivotValues.get(i), cell.getColumnName())) {
        values[i] = cell.getValue();
      }
    }
  }

  @Override
  public Object getValue(int index) {
    Object value = values[index - offset];
    // A missing cell counts as 0 only under count aggregation; otherwise it stays null.
    return new ColumnValue(null, value == null && countAggregation ? (Object) 0 : value);
  }

  @Override
  public void clear() {
    // This empties the cells so the next group starts with none.
    Arrays.fill(values, null);
  }
}
