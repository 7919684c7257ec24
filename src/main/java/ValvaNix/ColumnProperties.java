package ValvaNix;

/**
 * A SELECT: a statement with an order, a row limit (-1 when there is none), an offset, GROUP BY
 * items and a HAVING condition (null when there is none).
 */
public class ColumnProperties extends QueryContext {
  protected ExpressionList<OrderItem> orderItems;
  protected int limit;
  protected int offset;
  protected ExpressionList<Operand> groupBy = new ExpressionList<Operand>();
  /**
   * Both start as the same list; only setGroupBy makes them differ.
   */
  protected ExpressionList<Operand> grouping = groupBy;
  protected Operand having;

  public ColumnProperties(String name, ExpressionList<NamedItem> columns, Operand idQuery, ExpressionList<OrderItem> orderItems, int limit, int offset) {
    super(StatementType.SELECT, name, columns, idQuery);
    this.orderItems = orderItems;
    this.limit = limit;
    this.offset = offset;
  }

  public ExpressionList<OrderItem> getOrderItems() {
    return orderItems;
  }

  public int getLimit() {
    return limit;
  }

  /**
   * LIMIT: a number (or its text), or null for none.
   */
  public void setLimit(Operand limit) {
    // The value goes through its text into a BigDecimal, so 10 and "10.7" both work, each giving
    // 10; a non-literal or non-numeric value throws.
    this.limit = limit == null ? -1 : new java.math.BigDecimal(((LiteralExpression) limit).getValue().toString()).intValue();
  }

  /**
   * Whether an aggregate is among the select items.
   */
  public boolean isAggregated() {
    boolean aggregated = false;
    // Every item is checked; the result is true when any one is an aggregate.
    for (NamedItem item : columns) {
      aggregated |= item.isAggregate();
    }
    return aggregated;
  }

  public int getOffset() {
    return offset;
  }

  public ExpressionList<Operand> getGroupBy() {
    return groupBy;
  }

  /**
   * The items the rows already come grouped by: the GROUP BY's own, or those of the query a
   * derived table's rows come from.
   */
  public ExpressionList<Operand> getGrouping() {
    return grouping;
  }

  public void setGroupBy(ExpressionList<Operand> groupBy, ExpressionList<Operand> grouping) {
    this.groupBy = groupBy;
    this.grouping = grouping;
  }

  public Operand getHaving() {
    return having;
  }

  public void setHaving(Condition having) {
    // Only the condition's expression is kept; null clears HAVING.
    this.having = having == null ? null : having.getExpression();
  }
}
