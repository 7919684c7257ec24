package ValvaNix;

/**
 * STRING_AGG: Joins the values of its first argument with its second, as text.
 */
class StringAggFunction extends AggregateFunction {
  public StringAggFunction(boolean distinct) {
    // The result is VARCHAR whatever the type of the joined values.
    super("STRING_AGG", java.sql.Types.VARCHAR, distinct);
  }

  @Override
  public Object evaluate(EvalContext context, Object[] arguments) throws Exception {
    return arguments[0];
  }
}
