package ValvaNix;

/**
 * EXPR(expression): the value of the expression it wraps.
 */
class ExprFunction extends Function {
  /**
   * simple: the source resolves it.
   */
  public ExprFunction(boolean simple) {
    super("EXPR", -99, 1, 1, simple);
  }

  @Override
  public Object evaluate(EvalContext context, Object[] arguments) throws Exception {
    // Returns its single argument unchanged.
    return arguments[0];
  }
}
