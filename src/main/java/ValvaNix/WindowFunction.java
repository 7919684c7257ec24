package ValvaNix;

/**
 * A function over a window of rows, as ROW_NUMBER() OVER (...).
 */
public abstract class WindowFunction extends Function {
  /**
   * Each subclass gives its own name, type and argument bounds.
   */
  protected WindowFunction(String name, int sqlType, int minArgs, int maxArgs) {
    super(name, sqlType, minArgs, maxArgs);
  }
}
