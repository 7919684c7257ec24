package ValvaNix;

/**
 * key operator value: the value is a literal, or a column of another table.
 */
public class Term {
  private final ColumnKey key;
  private final ComparisonOperator operator;
  private final ColumnValue value;

  /**
   * A Term never changes once made.
   */
  public Term(ColumnKey key, ComparisonOperator operator, ColumnValue value) {
    this.key = key;
    this.operator = operator;
    this.value = value;
  }

  public ColumnKey getKey() {
    return key;
  }

  public ComparisonOperator getOperator() {
    return operator;
  }

  public ColumnValue getValue() {
    return value;
  }
}
