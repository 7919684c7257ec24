package ValvaNix;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * A row or an item of parameters: values by name, with names matched without regard to case.
 * Each name has an index into the value vector; rows of one request share their name map, so the
 * same index means the same column in each of them. A name may hold several values:
 * put("name#", value) appends one.
 */
public class ResponseEntry {
  private HashMap<String, Integer> columnMap;
  private Vector<Object> values;
  private final HashMap<Integer, ArrayList<String>> multiValues = new HashMap<Integer, ArrayList<String>>();

  public ResponseEntry() {
    this(new HashMap<String, Integer>(), new Vector<Object>());
  }

  public ResponseEntry(HashMap<String, Integer> columnMap, Vector<Object> values) {
    this.columnMap = columnMap;
    this.values = values;
  }

  /**
   * Names are lowercased. A new name gets one more than the highest index in the map: indexes 0, 1
   * and 4 give 5. With a shared map, the name is added for every entry sharing it.
   */
  private Integer indexOf(String name, boolean create) {
    String key = name.toLowerCase();
    Integer index = columnMap.get(key);
    if (index == null && create) {
      index = 0;
      for (Integer used : columnMap.values()) {
        index = Math.max(index, used + 1);
      }
      columnMap.put(key, index);
    }
    return index;
  }

  public HashMap<String, Integer> getColumnMap() {
    return columnMap;
  }

  /**
   * The values by index of the name map; the vector is sized to hold every mapped index.
   */
  public Vector<Object> getValues() {
    // Another entry sharing the map may have added names, so the vector is grown first; new slots
    // hold null.
    for (Integer index : columnMap.values()) {
      if (index >= values.size()) {
        values.setSize(index + 1);
      }
    }
    return values;
  }

  /**
   * The value of a name as text, or null when it has none.
   */
  public String get(String name) {
    Integer index = indexOf(name, false);
    // An index past the vector means another entry added the name; this entry has no value for it.
    if (index == null || index >= values.size() || values.get(index) == null) {
      return null;
    }
    return Strings.toText(values.get(index));
  }

  public void set(String name, String value) {
    int index = indexOf(name, true);
    getValues().set(index, value);
    // Setting replaces every value of the name, including appended ones.
    multiValues.remove(index);
  }

  /**
   * Sets a value, or appends one when the name ends with '#'.
   */
  public void put(String name, String value) {
    if (!name.endsWith("#")) {
      set(name, value);
      return;
    }
    // The '#' is dropped, so "a#" and "a" name the same column.
    int index = indexOf(name.substring(0, name.length() - 1), true);
    ArrayList<String> all = multiValues.get(index);
    if (all == null) {
      all = new ArrayList<String>();
      // The first append keeps an existing single value first: set("a", "x") then put("a#", "y")
      // gives a count of 2, with "x" at position 0.
      if (index < values.size() && values.get(index) != null) {
        all.add(Strings.toText(values.get(index)));
      }
      multiValues.put(index, all);
    }
    all.add(value);
    // The vector slot keeps the first value, so get returns the first of several.
    if (all.size() == 1) {
      getValues().set(index, value);
    }
  }

  public int getCount(String name) {
    Integer index = indexOf(name, false);
    if (index == null) {
      return 0;
    }
    if (multiValues.containsKey(index)) {
      return multiValues.get(index).size();
    }
    // A name without appended values counts 1 when it holds a value and 0 when it does not.
    return get(name) == null ? 0 : 1;
  }

  public String getAt(String name, int position) {
    Integer index = indexOf(name, false);
    if (index != null && multiValues.containsKey(index)) {
      // A position past the list throws IndexOutOfBoundsException.
      return multiValues.get(index).get(position);
    }
    // A single value exists only at position 0.
    return position == 0 ? get(name) : null;
  }

  public void remove(String name) {
    Integer index = indexOf(name, false);
    if (index != null && index < values.size()) {
      // Only this entry's value is cleared; the name stays in the shared map, so other rows keep
      // the column.
      values.set(index, null);
      multiValues.remove(index);
    }
  }

  /**
   * The names that hold a value in this entry.
   */
  public String[] getKeys() {
    ArrayList<String> keys = new ArrayList<String>();
    for (Map.Entry<String, Integer> e : columnMap.entrySet()) {
      // A name whose value is null is left out, so a removed name is not listed.
      if (e.getValue() < values.size() && values.get(e.getValue()) != null) {
        keys.add(e.getKey());
      }
    }
    return keys.toArray(new String[0]);
  }

  /**
   * A local entry keeps its names to itself instead of sharing the map of the request's rows.
   */
  public void setLocal(boolean local) {
    // False changes nothing. True drops every value the entry held.
    if (local) {
      columnMap = new HashMap<String, Integer>();
      values = new Vector<Object>();
      multiValues.clear();
    }
  }

  /**
   * A copy with its own name map, for the next call that starts from the same parameters.
   */
  public ResponseEntry copy() {
    ResponseEntry copy = new ResponseEntry();
    copyTo(copy);
    return copy;
  }

  /**
   * Adds every value of this entry to another, each name's values in order.
   */
  public void copyTo(ResponseEntry target) {
    // Values are appended with "#" so that each name keeps all its values, in order, in the
    // target.
    for (String name : getKeys()) {
      for (int i = 0; i < getCount(name); i++) {
        target.put(name + "#", getAt(name, i));
      }
    }
  }
}
