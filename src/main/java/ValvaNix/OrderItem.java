package ValvaNix;

public class OrderItem {
  private final Operand expression;
  private final SortDirection direction;

  public OrderItem(Operand expression, SortDirection direction) {
    this.expression = expression;
    this.direction = direction;
  }

  public Operand getExpression() {
    return expression;
  }

  public SortDirection getDirection() {
    return direction;
  }
}
