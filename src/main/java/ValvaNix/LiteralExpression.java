package ValvaNix;

/**
 * A constant value, or a bound parameter's value.
 */
public class LiteralExpression extends Operand {
  private ValueDefinition value;

  /**
   * Takes a ValueDefinition as it is, and any other value as a new one.
   */
  public LiteralExpression(Object value) {
    // A ValueDefinition is kept itself, so later changes to it show here.
    this.value = value instanceof ValueDefinition ? (ValueDefinition) value : new ValueDefinition(value);
  }

  public Object getValue() {
    return value.getValue();
  }

  public ValueDefinition getDefinition() {
    return value;
  }

  public void setValue(ValueDefinition value) {
    // getValue reads the new definition from then on.
    this.value = value;
  }
}
