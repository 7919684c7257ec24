/*
 * An immutable operand that joins two operands with And or Or, as Predicate.resolve nests its
 * comparisons, with earlier terms on the left.
 */
package ValvaNix;

public class LogicalExpression extends Operand {
  private final Operand left;
  private final LogicalOperator operator;
  private final Operand right;

  public LogicalExpression(Operand left, LogicalOperator operator, Operand right) {
    this.left = left;
    this.operator = operator;
    this.right = right;
  }

  public Operand getLeft() {
    return left;
  }

  public LogicalOperator getOperator() {
    return operator;
  }

  public Operand getRight() {
    return right;
  }
}
