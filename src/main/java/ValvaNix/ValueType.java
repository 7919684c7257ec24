package ValvaNix;

/**
 * The kind of a value given in a statement.
 */
public enum ValueType {
  /**
   * ValueDefinition(Object) picks the kind from the value's Java class.
   */
  STRING, NUMBER, BOOLEAN, NULL
}
