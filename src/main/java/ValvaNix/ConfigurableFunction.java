/*
 * A Function whose name, SQL type and argument range are fixed at construction; it always reports
 * itself as simple, and it counts as deterministic only when the five-argument constructor is
 * passed true.
 */
package ValvaNix;

public class ConfigurableFunction extends Function {
  private boolean deterministic;

  public ConfigurableFunction(String name, int sqlType, int minArgs, int maxArgs) {
    // Determinism defaults to false.
    this(name, sqlType, minArgs, maxArgs, false);
  }

  public ConfigurableFunction(String name, int sqlType, int minArgs, int maxArgs,
      boolean deterministic) {
    super(name, sqlType, minArgs, maxArgs);
    this.deterministic = deterministic;
  }

  @SuppressWarnings("all")
  @Override
  public Object evaluate(EvalContext context, Object[] arguments)
      throws Exception {
    return null;
  }

  @Override
  public boolean isSimple() {
    return true;
  }

  @Override
  public boolean isDeterministic() {
    return deterministic;
  }
}
