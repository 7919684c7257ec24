package ValvaNix;

import java.util.Map;

/**
 * The settings helpers that the other names of {@link Strings} do not have.
 */
public class SettingsUtil extends Strings {
  /**
   * Reads a JVM system property, so that a setting can be given with -Dname=value.
   */
  public static String getSetting(String name, String defaultValue) {
    // Returns defaultValue when the property is unset; a null name throws NullPointerException and
    // an empty one IllegalArgumentException.
    return System.getProperty(name, defaultValue);
  }

  /**
   * Copies the connection's settings into an item, by lower-case name; with overwrite unset, a
   * name the item has already keeps its value.
   */
  public static void applySettings(ConnectionSettings settings, ResponseEntry item, boolean overwrite) {
    for (Map.Entry<String, Object> setting : settings.getAll().entrySet()) {
      // A name that is present but holds a null value is filled in as well.
      if (overwrite || item.get(setting.getKey()) == null) {
        item.set(setting.getKey(), toText(setting.getValue()));
      }
    }
  }

  /**
   * Tells the requests of an item at which JSON paths the service puts an error's message and
   * code.
   */
  public static void setErrorPaths(ResponseEntry item, String[] messagePaths, String[] codePaths) {
    // There is one put per path, in order; a null array throws NullPointerException.
    for (String path : messagePaths) {
      item.put("errormessagepath#", path);
    }
    for (String path : codePaths) {
      item.put("errorcodepath#", path);
    }
  }
}
