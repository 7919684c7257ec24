package ValvaNix;

import java.util.HashMap;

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

  /**
   * The condition's value for a row; this one reads no column of the row.
   */
  public TruthValue evaluate(Row row) throws Exception {
    // No variables are given; only Boolean.TRUE gives TRUE, and any other result, null included,
    // gives FALSE, never UNKNOWN.
    return Boolean.TRUE.equals(ScriptRunner.evaluate(expression, new HashMap<String, Object>(), null, null)) ? TruthValue.TRUE : TruthValue.FALSE;
  }
}
