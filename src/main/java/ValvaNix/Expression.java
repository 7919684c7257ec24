package ValvaNix;

/**
 * A function call; its name is the function's name.
 */
public class Expression extends NamedItem {
  private final ExpressionList<Operand> arguments;
  private final String alias;
  private boolean distinct;

  public Expression(String name, ExpressionList<Operand> arguments, String alias) {
    this(name, arguments, alias, null);
  }

  /**
   * A call with an operand beside its arguments: a PIVOT's is the column its FOR names.
   */
  public Expression(String name, ExpressionList<Operand> arguments, String alias, Operand operand) {
    super(name, operand);
    this.arguments = arguments;
    this.alias = alias;
  }

  public ExpressionList<Operand> getArguments() {
    return arguments;
  }

  @Override
  public String getAlias() {
    return alias;
  }

  /**
   * An aggregate call, or a call with an aggregate among its arguments.
   */
  @Override
  public boolean isAggregate() {
    // A nested aggregate in any argument makes the whole call an aggregate, e.g. ROUND(SUM(x)).
    if (FunctionTable.isAggregate(getName())) {
      return true;
    }
    for (Operand argument : arguments) {
      if (argument instanceof NamedItem && ((NamedItem) argument).isAggregate()) {
        return true;
      }
    }
    return false;
  }

  /**
   * Whether the call takes only the distinct values of its argument, as COUNT(DISTINCT x).
   */
  public boolean isDistinct() {
    return distinct;
  }

  public void setDistinct(boolean distinct) {
    this.distinct = distinct;
  }
}
