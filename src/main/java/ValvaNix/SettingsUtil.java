package ValvaNix;

/**
 * The settings helpers that the other names of {@link Strings} do not have.
 */
public class SettingsUtil extends Strings {
  /**
   * Reads a JVM system property, so that a setting can be given with -Dname=value.
   */
  public static String getSetting(String name, String defaultValue) {
    return System.getProperty(name, defaultValue);
  }
}
