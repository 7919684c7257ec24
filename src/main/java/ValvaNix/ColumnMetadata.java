package ValvaNix;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * A column of a table script (an attr), or one of its inputs: its name, its attributes (names
 * matched without regard to case) and its JDBC type.
 */
public class ColumnMetadata {
  private final TreeMap<String, String> attributes = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
  private final boolean input;

  public ColumnMetadata(Map<String, String> attributes, boolean input) {
    this.attributes.putAll(attributes);
    this.input = input;
  }

  public String getName() {
    return attributes.get("name");
  }

  public String getAttribute(String name) {
    return attributes.get(name);
  }

  /**
   * The names of the attributes that start as the pattern before its '*' does.
   */
  public List<String> getAttributeNames(String pattern) {
    String prefix = pattern.endsWith("*") ? pattern.substring(0, pattern.length() - 1) : pattern;
    ArrayList<String> names = new ArrayList<String>();
    for (String name : attributes.keySet()) {
      if (name.regionMatches(true, 0, prefix, 0, prefix.length())) {
        names.add(name);
      }
    }
    return names;
  }

  /**
   * The java.sql.Types code of the column's xs:type.
   */
  public int getType() {
    return TypeUtil.typeOf(attributes.get("xs:type"));
  }

  public boolean isReadOnly() {
    return Strings.parseBoolean(attributes.get("readonly"), false);
  }

  /**
   * True for a key column: one that picks a single resource.
   */
  public boolean isReadable() {
    return Strings.parseBoolean(attributes.get("key"), false);
  }

  /**
   * True for an input of the script, which is a pseudo column rather than a column of the rows.
   */
  public boolean isInput() {
    return input;
  }
}
