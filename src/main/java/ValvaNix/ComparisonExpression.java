package ValvaNix;

/**
 * left operator right; for IN the right side is an ExpressionList, for IS NULL it is null.
 */
public class ComparisonExpression extends Operand {
  private final Operand left;
  private final ComparisonOperator operator;
  private final Operand right;

  public ComparisonExpression(Operand left, ComparisonOperator operator, Operand right) {
    this.left = left;
    this.operator = operator;
    this.right = right;
  }

  public Operand getLeft() {
    return left;
  }

  public ComparisonOperator getOperator() {
    return operator;
  }

  /**
   * This is null for IS NULL and an ExpressionList for IN, so test its kind before casting.
   */
  public Operand getRight() {
    return right;
  }
}
