package ValvaNix;

/**
 * The statement a script runs for: its type, its target (the statement's name) and the statement.
 */
public class QueryTable {
  private final QueryContext statement;

  public QueryTable(QueryContext statement) {
    this.statement = statement;
  }

  public QueryContext getStatement() {
    return statement;
  }

  public StatementType getStatementType() {
    return statement.getStatementType();
  }

  /**
   * The row limit of a SELECT, -1 when there is none.
   */
  public LiteralExpression getSelectLimit() {
    // A statement that is not a ColumnProperties has no row limit, so it gets -1.
    return new LiteralExpression(statement instanceof ColumnProperties ? ((ColumnProperties) statement).getLimit() : -1);
  }
}
