package ValvaNix;

/**
 * A constant value, or a bound parameter's value.
 */
public class LiteralExpression extends Operand {
  private final Object value;

  public LiteralExpression(Object value) {
    this.value = value;
  }

  public Object getValue() {
    return value;
  }
}
