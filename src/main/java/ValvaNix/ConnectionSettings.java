package ValvaNix;

import java.util.Hashtable;
import java.util.Map;

/**
 * The settings of one connection, looked up without regard to letter case.
 */
public class ConnectionSettings {
  private final Hashtable<String, Object> settings = new Hashtable<String, Object>();

  public ConnectionSettings(String name, String connectionString, Map<Object, Object> settings, Map<Object, Object> originalProperties) {
    for (Map.Entry<Object, Object> e : settings.entrySet()) {
      this.settings.put(e.getKey().toString().toLowerCase(), e.getValue());
    }
  }

  /**
   * The setting as text, or null when it is not set.
   */
  public String getSetting(String name) {
    Object value = settings.get(name.toLowerCase());
    return value == null ? null : value.toString();
  }
}
