package ValvaNix;

/**
 * AVG: The mean of the values of its argument.
 */
class AvgFunction extends AggregateFunction {
  public AvgFunction(boolean distinct) {
    super("AVG", -99, distinct);
  }

  @Override
  public Object evaluate(EvalContext context, Object[] arguments) throws Exception {
    // The value itself. aggregate skips nulls and averages as a double.
    return arguments[0];
  }
}
