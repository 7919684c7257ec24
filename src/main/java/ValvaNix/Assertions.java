/*
 * Fails with IllegalStateException whenever a checked condition does not hold.
 */
package ValvaNix;

public class Assertions {
  public static void check(boolean condition) {
    if (!condition) {
      throw new IllegalStateException("Assertion failed");
    }
  }
}
