package ValvaNix;

/**
 * A function call; its name is the function's name.
 */
public class Expression extends NamedItem {
  private final ExpressionList<Operand> arguments;
  private final String alias;

  public Expression(String name, ExpressionList<Operand> arguments, String alias) {
    super(name, null);
    this.arguments = arguments;
    this.alias = alias;
  }

  public ExpressionList<Operand> getArguments() {
    return arguments;
  }

  public String getAlias() {
    return alias;
  }
}
