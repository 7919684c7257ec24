package ValvaNix;

/**
 * Where the engine reads its settings and services.
 */
public interface SettingsProvider {
  /**
   * The service of that type, as a parent FunctionResolver; null when there is none.
   */
  Object getService(Class<?> type);

  /**
   * Each getter reads the setting under the key's name and takes a fallback value.
   */
  String getString(SettingKey key, String defaultValue);

  boolean getBoolean(SettingKey key, boolean defaultValue);

  String[] getStringArray(SettingKey key, String[] defaultValue);

  /**
   * What finds the calls that depend on a subquery's scope; null when statements have no
   * subqueries.
   */
  DependencyFinder getDependencyFinder();
}
