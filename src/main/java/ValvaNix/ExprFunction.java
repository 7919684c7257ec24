package ValvaNix;

/**
 * EXPR(expression): the value of the expression it wraps.
 */
class ExprFunction extends Function {
  private final boolean simple;

  /**
   * simple: the source resolves it.
   */
  public ExprFunction(boolean simple) {
    super("EXPR", -99, 1, 1);
    this.simple = simple;
  }

  @Override
  public boolean isSimple() {
    return simple;
  }

  @Override
  public Object evaluate(EvalContext context, Object[] arguments) throws Exception {
    return arguments[0];
  }
}
