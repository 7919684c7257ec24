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
  /**
   * Names that differ only in case are one entry here; when both are given, the later value is
   * kept.
   */
  private final TreeMap<String, String> attributes = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
  private final boolean input;

  public ColumnMetadata(Map<String, String> attributes, boolean input) {
    this.attributes.putAll(attributes);
    this.input = input;
  }

  public String getName() {
    return attributes.get("name");
  }

  /**
   * An attribute of the script; "info:name" asks for the attribute that the column information
   * calls name (info:iskey is key, info:isreadonly readonly, info:datatype xs:type).
   */
  public String getAttribute(String name) {
    String key = name;
    // Only the five characters of "info:" are cut and the rest is lower-cased: "INFO:IsKey"
    // becomes iskey, then key; "info:name" stays name.
    if (key.toLowerCase().startsWith("info:")) {
      key = key.substring(5).toLowerCase();
      key = key.equals("iskey") ? "key" : key.equals("isreadonly") ? "readonly" : key.equals("datatype") ? "xs:type" : key;
    }
    return attributes.get(key);
  }

  /**
   * The names of the attributes that start as the pattern before its '*' does.
   */
  public List<String> getAttributeNames(String pattern) {
    // Only a trailing '*' is dropped; a pattern without one is still used as a prefix, and "*"
    // alone matches every name.
    String prefix = pattern.endsWith("*") ? pattern.substring(0, pattern.length() - 1) : pattern;
    ArrayList<String> names = new ArrayList<String>();
    for (String name : attributes.keySet()) {
      // Compared ignoring case; a name shorter than the prefix never matches.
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
  public boolean isKey() {
    return Strings.parseBoolean(attributes.get("key"), false);
  }

  /**
   * The kind of the column's values.
   */
  public ValueType getDataType() {
    // Every other code, dates included, gives strings.
    switch (getType()) {
      case java.sql.Types.BOOLEAN:
        return ValueType.BOOLEAN;
      case java.sql.Types.INTEGER:
      case java.sql.Types.BIGINT:
      case java.sql.Types.DOUBLE:
      case java.sql.Types.FLOAT:
      case java.sql.Types.DECIMAL:
        return ValueType.NUMBER;
      default:
        return ValueType.STRING;
    }
  }

  /**
   * True for a column of the rows, false for an input.
   */
  public boolean isOutput() {
    return !input;
  }

  /**
   * True for an input of the script, which is a pseudo column rather than a column of the rows.
   */
  public boolean isInput() {
    return input;
  }
}
