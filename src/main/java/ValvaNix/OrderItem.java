package ValvaNix;

/**
 * An ORDER BY item: its expression, direction, where nulls go (true first, false last, null the
 * default: nulls sort lowest) and collation (null for the default).
 */
public class OrderItem {
  private final Operand expression;
  private final SortDirection direction;
  /**
   * A Boolean so that it can be three-way: true, false, or null for the default.
   */
  private final Boolean nulls;
  /**
   * Null uses the default collation.
   */
  private final String collation;

  public OrderItem(Operand expression, SortDirection direction, Boolean nulls, String collation) {
    this.expression = expression;
    this.direction = direction;
    this.nulls = nulls;
    this.collation = collation;
  }

  public Operand getExpression() {
    return expression;
  }

  public SortDirection getDirection() {
    return direction;
  }

  public Boolean getNulls() {
    return nulls;
  }

  public String getCollation() {
    return collation;
  }
}
