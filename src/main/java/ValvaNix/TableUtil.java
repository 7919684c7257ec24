package ValvaNix;

import java.util.Hashtable;

/**
 * Table helpers.
 */
final class TableUtil {
  private TableUtil() {
  }

  /** Puts the value under the name; a null value is left out, as a Hashtable holds none. */
  static void put(Hashtable table, String name, Object value) {
    // name must not be null, as a Hashtable holds no null key either.
    if (value != null) {
      table.put(name, value);
    }
  }
}
