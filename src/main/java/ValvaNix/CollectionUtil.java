/*
 * Sorts string lists in natural order into a new copy, leaving the list passed in untouched.
 */
package ValvaNix;

import java.util.ArrayList;
import java.util.Collections;

public class CollectionUtil {
  public static ArrayList<String> sorted(ArrayList<String> items) {
    return sorted(items, true);
  }

  /**
   * A sorted copy, ascending or descending; null stays null.
   */
  public static ArrayList<String> sorted(ArrayList<String> items, boolean ascending) {
    if (items == null) {
      return null;
    }
    ArrayList<String> copy = new ArrayList<String>(items);
    // Descending order reverses the ascending sort; for example ["b", "a", "c"] gives ["c", "b",
    // "a"].
    Collections.sort(copy);
    if (!ascending) {
      Collections.reverse(copy);
    }
    return copy;
  }
}
