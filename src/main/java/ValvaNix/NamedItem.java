package ValvaNix;

/**
 * An expression with a name: a select item (named by its alias or column), or a column and the
 * value given for it in INSERT, UPDATE or EXEC.
 */
public class NamedItem extends Operand {
  private final String name;
  private final Operand expression;

  public NamedItem(String name, Operand expression) {
    this.name = name;
    this.expression = expression;
  }

  public String getName() {
    return name;
  }

  public Operand getExpression() {
    return expression;
  }

  /**
   * The name the item is selected under, when it has one beside its own.
   */
  public String getAlias() {
    // Always null here, so hasAlias is false unless a subclass overrides this.
    return null;
  }

  public boolean hasAlias() {
    return getAlias() != null;
  }

  /**
   * Whether the item is an aggregate over a group of rows.
   */
  public boolean isAggregate() {
    return false;
  }

  /**
   * The value of a literal expression; any other expression has no value here.
   */
  public ValueDefinition getValue() {
    // Any expression that is not a literal yields a null value, so isNull is true for it.
    return expression instanceof LiteralExpression ? ((LiteralExpression) expression).getDefinition() : new ValueDefinition(null);
  }

  public boolean isNull() {
    // A literal NULL and a non-literal expression both count as null.
    return getValue().getValue() == null;
  }
}
