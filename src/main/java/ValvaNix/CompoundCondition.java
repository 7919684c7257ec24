/*
 * Evaluates two conditions joined by AND or OR in three-valued logic for a row, swapping TRUE and
 * FALSE when negated.
 */
package ValvaNix;

/**
 * Two conditions joined by the AND or OR of its expression; NOT of that when negated.
 */
public class CompoundCondition extends Condition {
  private Condition left;
  private Condition right;
  private final boolean negated;

  public CompoundCondition(LogicalExpression expression, Condition left, Condition right, boolean negated) {
    super(expression);
    this.left = left;
    this.right = right;
    this.negated = negated;
  }

  public void setLeft(Condition left) {
    this.left = left;
  }

  public void setRight(Condition right) {
    this.right = right;
  }

  @Override
  public TruthValue evaluate(Row row) throws Exception {
    TruthValue l = left.evaluate(row);
    TruthValue r = right.evaluate(row);
    TruthValue decides = ((LogicalExpression) getExpression()).getOperator() == LogicalOperator.And ? TruthValue.FALSE : TruthValue.TRUE;
    // A side equal to the deciding value settles the result; failing that, any UNKNOWN gives
    // UNKNOWN; otherwise both sides match l. For AND, TRUE with UNKNOWN gives UNKNOWN, while FALSE
    // with UNKNOWN gives FALSE.
    TruthValue value = l == decides || r == decides ? decides : l == TruthValue.UNKNOWN || r == TruthValue.UNKNOWN ? TruthValue.UNKNOWN : l;
    // Negation leaves UNKNOWN as it is.
    return !negated || value == TruthValue.UNKNOWN ? value : value == TruthValue.TRUE ? TruthValue.FALSE : TruthValue.TRUE;
  }
}
