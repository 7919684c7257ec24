package ValvaNix;

import java.util.List;

/**
 * An operator of a query: its rows, with their columns, and the operators it reads from.
 */
public class QueryOperator {
  private final String tableName;
  private final QueryOperator[] children;
  protected ColumnInfo[] outputColumns;
  private final List<Row> rows;

  /**
   * The varargs array is kept as passed; with no children given it is empty.
   */
  public QueryOperator(String tableName, ColumnInfo[] outputColumns, List<Row> rows, QueryOperator... children) {
    this.tableName = tableName;
    this.outputColumns = outputColumns;
    this.rows = rows;
    this.children = children;
  }

  public QueryOperator[] getChildren() {
    return children;
  }

  public ColumnInfo[] getOutputColumns() {
    return outputColumns;
  }

  /**
   * Indexes the array passed in, not outputColumns.
   */
  public ColumnInfo getColumnInfo(ColumnInfo[] columns, int index) {
    return columns[index];
  }

  /**
   * The id its columns carry as their owner's.
   */
  public int getOwnerId() {
    // An identity hash, not a unique id: two live operators can share it.
    return System.identityHashCode(this);
  }

  public String getTableName() {
    return tableName;
  }

  public List<Row> getRows() throws Exception {
    return rows;
  }
}
