package ValvaNix;

import java.util.HashMap;

/**
 * A comparison of two values of a row, read at the positions of its left and right columns;
 * UNKNOWN when either is null.
 */
public class ColumnCondition extends Condition {
  private ColumnKey left;
  private ColumnKey right;
  private final boolean negated;
  private TableDescriptor tableContext;

  public ColumnCondition(ComparisonExpression condition, ColumnKey left, ColumnKey right, boolean negated) {
    super(condition);
    this.left = left;
    this.right = right;
    this.negated = negated;
  }

  public void setLeft(ColumnKey left) {
    this.left = left;
  }

  public void setRight(ColumnKey right) {
    this.right = right;
  }

  /**
   * The tables whose columns the condition compares.
   */
  public void setTableContext(TableDescriptor tableContext) {
    this.tableContext = tableContext;
  }

  @Override
  public TruthValue evaluate(Row row) throws Exception {
    // Values are read at the keys' current indexes, which setIndex can change.
    Object a = row.get(left.getIndex()).getValue();
    Object b = row.get(right.getIndex()).getValue();
    if (a == null || b == null) {
      return TruthValue.UNKNOWN;
    }
    // Wrapping both values as literals lets the script evaluator apply the operator.
    ComparisonExpression values = new ComparisonExpression(new LiteralExpression(a), ((ComparisonExpression) getExpression()).getOperator(), new LiteralExpression(b));
    // negated flips only TRUE and FALSE. UNKNOWN was returned above, so it is never flipped.
    return Boolean.TRUE.equals(ScriptRunner.evaluate(values, new HashMap<String, Object>(), null, null)) != negated ? TruthValue.TRUE : TruthValue.FALSE;
  }
}
