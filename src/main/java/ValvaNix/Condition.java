package ValvaNix;

/**
 * A WHERE or HAVING condition.
 */
public class Condition {
  private final Operand expression;

  public Condition(Operand expression) {
    this.expression = expression;
  }

  public Operand getExpression() {
    return expression;
  }
}
