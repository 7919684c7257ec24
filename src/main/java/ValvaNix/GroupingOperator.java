package ValvaNix;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * Groups the rows of its child, which come ordered by their group columns. A child row holds the
 * group columns, the column the operand names and, last, a value: the value goes into the group's
 * result as a cell named by that column's value. Each group gives one row: its group columns,
 * then the cells of its result.
 */
public abstract class GroupingOperator extends QueryOperator {
  /**
   * Set in initialize; the position in each child row of the column whose value names the cell.
   */
  private final Operand operand;
  private ColumnInfo[] groupColumns;
  private int cellColumn;
  /**
   * Set by skipExcludedRow; getRows clears it before each call.
   */
  private boolean excluded;

  public GroupingOperator(Operand operand, QueryOperator parentOperator) {
    super(parentOperator.getTableName(), null, null, parentOperator);
    this.operand = operand;
  }

  public ColumnInfo[] getGroupColumns() {
    return groupColumns;
  }

  public void initialize(TableDescriptor descriptor) throws Exception {
    ColumnInfo[] input = getChildren()[0].getOutputColumns();
    ArrayList<ColumnInfo> group = new ArrayList<ColumnInfo>();
    // The last input column is the value, so it is neither a group column nor the cell column.
    for (int i = 0; i < input.length - 1; i++) {
      if (Strings.equalsIgnoreCase(input[i].getName(), ((NamedItem) operand).getName())) {
        cellColumn = i;
      } else {
        group.add(input[i]);
      }
    }
    groupColumns = group.toArray(new ColumnInfo[0]);
    // groupColumns is set before prepare, so prepare can read getGroupColumns().
    prepare(descriptor);
    ColumnInfo[] cells = createPivotColumns();
    // Group columns first, then the cells: 2 group columns and 3 cells give 5 output columns.
    outputColumns = Arrays.copyOf(groupColumns, groupColumns.length + cells.length);
    System.arraycopy(cells, 0, outputColumns, groupColumns.length, cells.length);
  }

  /**
   * Leaves out of the group the cell (nextRow) that follows the group's last column (row).
   */
  public void skipExcludedRow(ColumnValue row, ColumnValue nextRow) {
    excluded = true;
  }

  protected abstract void prepare(TableDescriptor descriptor) throws Exception;

  protected abstract ColumnInfo[] createPivotColumns() throws Exception;

  /**
   * Adds a row (the group's columns and a cell) to the group's result, and gives the result.
   */
  protected abstract ResultTable buildResult(Row inputRow) throws Exception;

  protected abstract ColumnValue getCell(ResultTable result, int index) throws Exception;

  @Override
  public List<Row> getRows() throws Exception {
    ArrayList<Row> rows = new ArrayList<Row>();
    Row group = null;
    ResultTable result = null;
    for (Row row : getChildren()[0].getRows()) {
      Row cells = new Row();
      List<Object> values = new ArrayList<Object>();
      for (int i = 0; i < row.size() - 1; i++) {
        if (i != cellColumn) {
          cells.add(row.get(i));
          values.add(row.get(i).getValue());
        }
      }
      // Rows come ordered by group, so the first change in the group values closes the group.
      if (group != null && !Objects.equals(values, valuesOf(group))) {
        rows.add(emit(group, result));
        group = null;
      }
      // A group keeps the group cells of its first row.
      group = group == null ? cells : group;
      ColumnValue cell = new ColumnValue(new ColumnKey(null, Strings.toText(row.get(cellColumn).getValue()), -1), row.get(row.size() - 1).getValue());
      // skipExcludedRow only ever sets the flag, so it is cleared for each row here.
      excluded = false;
      // With no group columns there is no last group column, and null is passed.
      skipExcludedRow(cells.isEmpty() ? null : cells.get(cells.size() - 1), cell);
      if (!excluded) {
        // On a group's first row, group and cells are the same Row; the copy keeps the cell out of
        // the group.
        cells = (Row) cells.clone();
        cells.add(cell);
        result = buildResult(cells);
      }
    }
    // The last group has no following row to close it; an empty child gives no rows.
    if (group != null) {
      rows.add(emit(group, result));
    }
    return rows;
  }

  private static List<Object> valuesOf(Row row) {
    List<Object> values = new ArrayList<Object>();
    for (ColumnValue value : row) {
      values.add(value.getValue());
    }
    return values;
  }

  private Row emit(Row group, ResultTable result) throws Exception {
    Row row = (Row) group.clone();
    // result is still null when no row so far reached buildResult; getCell then gets null.
    for (int i = group.size(); i < outputColumns.length; i++) {
      row.add(getCell(result, i));
    }
    if (result != null) {
      // Cleared only after all its cells are read.
      result.clear();
    }
    return row;
  }
}
