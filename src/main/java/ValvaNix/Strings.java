package ValvaNix;

/**
 * Static text helpers shared by the driver's classes.
 */
public class Strings {
  public static boolean isEmpty(String value) {
    return value == null || value.length() == 0;
  }

  /**
   * Compares two names without regard to letter case; null matches only null.
   */
  public static boolean matches(String expected, String value) {
    return expected == null ? value == null : expected.equalsIgnoreCase(value);
  }
}
