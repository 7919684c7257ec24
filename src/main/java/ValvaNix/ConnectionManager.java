package ValvaNix;

import java.util.Hashtable;
import java.util.Map;
import java.util.TreeSet;

/**
 * Creates the settings of each connection and keeps those of pooled connections by connection
 * string.
 */
public class ConnectionManager {
  /**
   * There is one manager per class loader, so pooled settings are shared by all its connections.
   */
  private static final ConnectionManager instance = new ConnectionManager();
  private final Hashtable<String, ConnectionSettings> pooled = new Hashtable<String, ConnectionSettings>();

  public static ConnectionManager getInstance() {
    return instance;
  }

  public ConnectionSettings findSettings(String connectionString) {
    // Null for a connection string that was never pooled.
    return pooled.get(connectionString);
  }

  public ConnectionSettings createSettings(String name, String connectionString, Map<Object, Object> settings, Map<Object, Object> originalProperties) {
    ConnectionSettings created = new ConnectionSettings(name, connectionString, settings, originalProperties);
    // Only the names of the given settings are logged: their values may be tokens or secrets.
    created.getLogger().log(1, LogCategory.CONNECTION, "Opening a connection with the settings: " + new TreeSet<Object>(originalProperties.keySet()));
    // Pooled only when UseConnectionPooling is "true" in any case; a later connection with the
    // same string replaces the earlier one.
    if ("true".equalsIgnoreCase(created.getProperty("UseConnectionPooling"))) {
      pooled.put(connectionString, created);
    }
    return created;
  }
}
