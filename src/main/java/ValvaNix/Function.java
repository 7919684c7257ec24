package ValvaNix;

/**
 * A SQL function: its name, its java.sql.Types result type (-99 when it is the type of its
 * argument) and how many arguments it takes.
 */
public abstract class Function {
  private final String name;
  private final int sqlType;
  private final int minArgs;
  private final int maxArgs;
  private final boolean simple;

  /**
   * Without the flag, the driver resolves the function.
   */
  protected Function(String name, int sqlType, int minArgs, int maxArgs) {
    this(name, sqlType, minArgs, maxArgs, false);
  }

  /**
   * simple: the source resolves it.
   */
  protected Function(String name, int sqlType, int minArgs, int maxArgs, boolean simple) {
    this.name = name;
    this.sqlType = sqlType;
    this.minArgs = minArgs;
    this.maxArgs = maxArgs;
    this.simple = simple;
  }

  public String getName() {
    return name;
  }

  /**
   * The argument types are not read here; a subclass can derive the type from them.
   */
  public int getSqlType(Object[] argumentTypes) {
    return sqlType;
  }

  /**
   * Both bounds are inclusive: with min 1 and max 2, one or two arguments are taken.
   */
  public boolean takes(int argumentCount) {
    return argumentCount >= minArgs && argumentCount <= maxArgs;
  }

  /**
   * Whether the source resolves the function rather than the driver.
   */
  public boolean isSimple() {
    return simple;
  }

  /**
   * Not deterministic unless a subclass says so.
   */
  public boolean isDeterministic() {
    return false;
  }

  /**
   * The function's value for the values of its arguments; for an aggregate, one row's part.
   */
  public abstract Object evaluate(EvalContext context, Object[] arguments) throws Exception;
}
