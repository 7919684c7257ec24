package ValvaNix;

/**
 * ISNULL(value, replacement): the value, or the replacement when it is null.
 */
class IsNullFunction extends Function {
  private final boolean simple;

  public IsNullFunction() {
    this(false);
  }

  /**
   * simple: the source resolves it.
   */
  public IsNullFunction(boolean simple) {
    super("ISNULL", -99, 2, 2);
    this.simple = simple;
  }

  @Override
  public boolean isSimple() {
    return simple;
  }

  @Override
  public Object evaluate(EvalContext context, Object[] arguments) throws Exception {
    return arguments[0] != null ? arguments[0] : arguments[1];
  }
}
