package ValvaNix;

/**
 * A column named in a statement, with the alias it is selected under, if any.
 */
public class ColumnReference extends NamedItem {
  private final String alias;

  public ColumnReference(String name, String alias) {
    super(name, null);
    this.alias = alias;
  }

  /**
   * A column and the value given for it.
   */
  public ColumnReference(String name, Operand value) {
    super(name, value);
    this.alias = null;
  }

  public String getAlias() {
    return alias;
  }
}
