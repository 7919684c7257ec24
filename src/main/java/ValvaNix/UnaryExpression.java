package ValvaNix;

/**
 * NOT of a condition, or a column used alone as a condition (negated false).
 */
public class UnaryExpression extends Operand {
  private final Operand operand;
  private final boolean negated;

  public UnaryExpression(Operand operand, boolean negated) {
    // With negated false, the operand stands as a condition on its own, unchanged.
    this.operand = operand;
    this.negated = negated;
  }

  public Operand getOperand() {
    return operand;
  }

  public boolean isNegated() {
    return negated;
  }
}
