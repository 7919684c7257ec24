package ValvaNix;

/**
 * A SELECT statement as it was parsed from the SQL text.
 */
public class SelectStatement extends ColumnProperties {
  private ColumnDefinition from;
  private final ExpressionList<Join> joins = new ExpressionList<Join>();
  private Expression pivot;

  public SelectStatement(String name, ExpressionList<NamedItem> columns, Operand idQuery, ExpressionList<OrderItem> orderItems, int limit, int offset) {
    super(name, columns, idQuery, orderItems, limit, offset);
  }

  /**
   * The tables of the FROM clause: the statement reads one.
   */
  public ExpressionList<ColumnDefinition> getTableList() {
    // This always has one entry; the joined tables come from getJoinList() instead.
    ExpressionList<ColumnDefinition> tables = new ExpressionList<ColumnDefinition>();
    tables.add(getFromTable());
    return tables;
  }

  /**
   * The FROM table as it was given: with its alias, or the query a PIVOT reads.
   */
  @Override
  public ColumnDefinition getFromTable() {
    // Falls back to the parent's FROM table until setFrom gives a non-null one.
    return from != null ? from : super.getFromTable();
  }

  public void setFrom(ColumnDefinition from) {
    this.from = from;
  }

  /**
   * The tables joined to the FROM table.
   */
  public ExpressionList<Join> getJoinList() {
    // This is the statement's own list and there is no setter, so joins are added to it directly.
    return joins;
  }

  /**
   * The PIVOT of the FROM table: named PIVOT, the aggregation marker and the pivot values as its
   * arguments, the FOR column as its operand; null when there is none.
   */
  public Expression getPivot() {
    return pivot;
  }

  public void setPivot(Expression pivot) {
    this.pivot = pivot;
  }
}
