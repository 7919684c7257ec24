package ValvaNix;

/**
 * MIN: The least value of its argument.
 */
class MinFunction extends AggregateFunction {
  public MinFunction(boolean distinct) {
    super("MIN", -99, distinct);
  }

  @Override
  public Object evaluate(EvalContext context, Object[] arguments) throws Exception {
    // Only the first argument is read; an empty array throws.
    return arguments[0];
  }
}
