package ValvaNix;

/**
 * A value given in a statement, read as text.
 */
public class ValueDefinition {
  private final Object value;

  public ValueDefinition(Object value) {
    this.value = value;
  }

  public Object getValue() {
    return value;
  }

  public String asString(String defaultValue) {
    return value == null ? defaultValue : Strings.toText(value);
  }
}
