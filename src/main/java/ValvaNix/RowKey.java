package ValvaNix;

/**
 * The key value of a row.
 */
public class RowKey implements ResultKey {
  private final Object value;

  public RowKey(Object value) {
    this.value = value;
  }

  @Override
  public boolean isNull() {
    // True exactly when getValue() gives null.
    return value == null;
  }

  @Override
  public Object getValue() {
    return value;
  }
}
