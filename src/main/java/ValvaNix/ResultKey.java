package ValvaNix;

/**
 * A key read from an inner query, or the keys of one.
 */
public interface ResultKey {
  boolean isNull();

  Object getValue();
}
