package ValvaNix;

import java.util.Map;
import java.util.TreeMap;

/**
 * The attributes of a table: those of its script's rsb:info, and for an events table
 * other:isEventsTable and calendarid.
 */
public class TableMetadata {
  private final String tableName;
  /**
   * Names are looked up without regard to case; the entries are copied, so later changes to the
   * given map do not reach here.
   */
  private final TreeMap<String, String> attributes = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);

  public TableMetadata(String tableName, Map<String, String> attributes) {
    this.tableName = tableName;
    this.attributes.putAll(attributes);
  }

  public String getTableName() {
    return tableName;
  }

  public String getAttribute(String name) {
    return attributes.get(name);
  }
}
