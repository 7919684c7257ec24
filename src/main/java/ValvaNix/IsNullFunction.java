package ValvaNix;

/**
 * ISNULL(value, replacement): the value, or the replacement when it is null.
 */
class IsNullFunction extends Function {
  public IsNullFunction() {
    this(false);
  }

  /**
   * simple: the source resolves it.
   */
  public IsNullFunction(boolean simple) {
    // Takes exactly two arguments.
    super("ISNULL", -99, 2, 2, simple);
  }

  @Override
  public Object evaluate(EvalContext context, Object[] arguments) throws Exception {
    // Only null is replaced; a value such as 0 or false is kept.
    return arguments[0] != null ? arguments[0] : arguments[1];
  }
}
