package ValvaNix;

/**
 * The kinds of JSON value that JsonBuilder writes.
 */
public class JsonValueType {
  /**
   * Any type not listed here is written as a string, as STRING is.
   */
  public static final int STRING = 0;
  public static final int NUMBER = 1;
  public static final int BOOLEAN = 2;
  public static final int ARRAY = 3;
}
