package ValvaNix;

/**
 * COUNT: Counts the rows, or the rows whose argument is not null.
 */
class CountFunction extends AggregateFunction {
  public CountFunction(boolean distinct) {
    // Counts as an INTEGER; distinct is passed on to the aggregate.
    super("COUNT", java.sql.Types.INTEGER, distinct);
  }

  @Override
  public Object evaluate(EvalContext context, Object[] arguments) throws Exception {
    // Returns 1 for each evaluated row, whatever the arguments are.
    return 1;
  }
}
