package ValvaNix;

/**
 * A copy of a SELECT that a rewrite changes apart from the statement: the query of a derived
 * table, or the outer query over one.
 */
public class DerivedQuery extends ColumnProperties {
  /**
   * Immediate: the source's rows are read at once, as a DISTINCT aggregate or a window function
   * needs them all.
   */
  public enum Mode {
    Immediate
  }

  private ColumnDefinition from;
  private final ExpressionList<NamedItem> scanItems = new ExpressionList<NamedItem>();

  public DerivedQuery(SelectStatement select) {
    // The lists are copied, so adding to or removing from them leaves the statement's own lists
    // unchanged.
    super(select.getName(), copy(select.getColumns()), select.getIdQuery(), copy(select.getOrderItems()), select.getLimit(), select.getOffset());
    setGroupBy(copy(select.getGroupBy()), select.getGrouping());
    having = select.getHaving();
    from = select.getFromTable();
  }

  public DerivedQuery(SelectStatement select, boolean materialized, Mode mode) {
    // materialized and mode are not used; this is the same as the one-argument form.
    this(select);
  }

  private static <T> ExpressionList<T> copy(ExpressionList<T> items) {
    ExpressionList<T> copy = new ExpressionList<T>();
    for (T item : items) {
      copy.add(item);
    }
    return copy;
  }

  public void setOffset(Operand offset) {
    // Null means no offset, i.e. 0. Otherwise the operand must be a numeric literal, or the casts
    // throw.
    this.offset = offset == null ? 0 : ((Number) ((LiteralExpression) offset).getValue()).intValue();
  }

  public void setWhere(Condition where) {
    // Null clears the filter.
    this.idQuery = where == null ? null : where.getExpression();
  }

  @Override
  public ColumnDefinition getFromTable() {
    return from;
  }

  public void setFrom(ColumnDefinition from) {
    this.from = from;
  }

  public void setSelectItems(ExpressionList<NamedItem> items) {
    this.columns = items;
  }

  /**
   * The columns the query reads from its table beside its select items.
   */
  public ExpressionList<NamedItem> getScanItems() {
    return scanItems;
  }

  public void setOrderBy(ExpressionList<OrderItem> orderItems) {
    this.orderItems = orderItems;
  }
}
