package ValvaNix;

/**
 * A parsed statement: its type, the table or procedure it targets, its columns (the select list,
 * or the column and value pairs of INSERT, UPDATE and EXEC) and its WHERE condition.
 */
public class QueryContext {
  private final StatementType statementType;
  private final String name;
  protected ExpressionList<NamedItem> columns;
  /**
   * Null when the statement has no WHERE; INSERT and EXEC always pass null.
   */
  protected Operand idQuery;

  public QueryContext(StatementType statementType, String name, ExpressionList<NamedItem> columns, Operand idQuery) {
    this.statementType = statementType;
    this.name = name;
    this.columns = columns;
    this.idQuery = idQuery;
  }

  public StatementType getStatementType() {
    return statementType;
  }

  public String getName() {
    return name;
  }

  public ExpressionList<NamedItem> getColumns() {
    return columns;
  }

  public Operand getIdQuery() {
    return idQuery;
  }

  /**
   * The table the statement reads or changes.
   */
  public ColumnDefinition getFromTable() {
    // Built anew on each call from the name alone, so it never carries the statement's alias.
    return new ColumnDefinition(name, null, null, java.sql.Types.NULL, null);
  }
}
