package ValvaNix;

/**
 * A value given in a statement, with its kind and, for a date or time, the format it was written
 * in.
 */
public class ValueDefinition implements Cloneable {
  private final ValueType type;
  private final Object value;
  private final String format;

  /**
   * The kind comes from the Java class: null gives NULL, any Number gives NUMBER and a Boolean
   * gives BOOLEAN. Anything else, a date included, gives STRING, and the format stays null.
   */
  public ValueDefinition(Object value) {
    this(value == null ? ValueType.NULL : value instanceof Number ? ValueType.NUMBER : value instanceof Boolean ? ValueType.BOOLEAN : ValueType.STRING, value, null, null);
  }

  /**
   * The third argument, which callers give as null, is not used.
   */
  public ValueDefinition(ValueType type, Object value, Object unused, String format) {
    this.type = type;
    this.value = value;
    this.format = format;
  }

  public ValueType getType() {
    return type;
  }

  public Object getValue() {
    return value;
  }

  public String getFormat() {
    return format;
  }

  /**
   * defaultValue is given back only for a null value, never for an empty one.
   */
  public String asString(String defaultValue) {
    return value == null ? defaultValue : Strings.toText(value);
  }

  @Override
  public Object clone() {
    return new ValueDefinition(type, value, null, format);
  }
}
