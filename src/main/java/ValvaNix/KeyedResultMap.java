package ValvaNix;

import java.util.TreeMap;

/**
 * The distinct keys of a slice in the order of their values, null first. As a key it is null when
 * it holds none, and its value is its keys.
 */
public class KeyedResultMap extends TreeMap<ResultKey, Boolean> implements ResultKey {
  public KeyedResultMap() {
    super(KeyedResultMap::compare);
  }

  private static int compare(ResultKey a, ResultKey b) {
    if (a.isNull() || b.isNull()) {
      // Nulls sort first and equal each other, so the map holds at most one null key.
      return a.isNull() ? (b.isNull() ? 0 : -1) : 1;
    }
    try {
      return ScriptRunner.compare(a.getValue(), b.getValue());
    } catch (SqlException ex) {
      // A Comparator cannot throw the checked SqlException, so it is wrapped.
      throw new IllegalStateException(ex);
    }
  }

  /**
   * Adds a key it does not hold yet; false for one it holds.
   */
  public boolean tryAdd(ResultKey key) {
    // Keys are duplicates when the comparator finds them equal, not by equals().
    return putIfAbsent(key, Boolean.TRUE) == null;
  }

  @Override
  public boolean isNull() {
    return isEmpty();
  }

  @Override
  public Object getValue() {
    // The live key set, which changes as keys are added.
    return keySet();
  }
}
