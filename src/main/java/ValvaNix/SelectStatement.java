package ValvaNix;

/**
 * A SELECT statement as it was parsed from the SQL text.
 */
public class SelectStatement extends ColumnProperties {
  public SelectStatement(String name, ExpressionList<NamedItem> columns, Operand idQuery, ExpressionList<OrderItem> orderItems, int limit, int offset) {
    super(name, columns, idQuery, orderItems, limit, offset);
  }

  /**
   * The tables of the FROM clause: the statement reads one.
   */
  public ExpressionList<ColumnDefinition> getTableList() {
    ExpressionList<ColumnDefinition> tables = new ExpressionList<ColumnDefinition>();
    tables.add(getFromTable());
    return tables;
  }

  /**
   * The joined tables; the statements parsed here join none.
   */
  public ExpressionList<Join> getJoinList() {
    return new ExpressionList<Join>();
  }
}
