package ValvaNix;

/**
 * SUM: Adds the values of its argument.
 */
class SumFunction extends AggregateFunction {
  public SumFunction(boolean distinct) {
    super("SUM", -99, distinct);
  }

  @Override
  public Object evaluate(EvalContext context, Object[] arguments) throws Exception {
    return arguments[0];
  }
}
