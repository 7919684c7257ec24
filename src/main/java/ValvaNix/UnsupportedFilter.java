package ValvaNix;

/**
 * A condition the request could not send to the service, to be checked on each row: an
 * expression, or a column that must be true. The clause is always WHERE.
 */
public class UnsupportedFilter {
  private final Operand condition;

  public UnsupportedFilter(Operand condition, ClauseType clause) {
    this.condition = condition;
  }

  /**
   * A bare column becomes the condition column = TRUE, with no table on the column.
   */
  public UnsupportedFilter(String columnName, ClauseType clause) {
    this.condition = new ComparisonExpression(new ColumnReference(columnName, (String) null), ComparisonOperator.EQUAL, new LiteralExpression(Boolean.TRUE));
  }

  public Operand getCondition() {
    return condition;
  }
}
