package ValvaNix;

import java.util.ArrayList;

/**
 * The columns of a stage's rows by position; a position without a column holds null.
 */
public class ColumnMap extends ArrayList<ColumnKey> {
  public ColumnMap(int count) {
    for (int i = 0; i < count; i++) {
      // The nulls give the list its size, so set works at every position below count.
      add(null);
    }
  }

  /**
   * A map of count positions that keeps the columns of the first ones.
   */
  public static ColumnMap resize(int count, ColumnMap map) {
    ColumnMap result = new ColumnMap(count);
    for (int i = 0; i < Math.min(count, map.size()); i++) {
      result.set(i, map.get(i));
    }
    return result;
  }
}
