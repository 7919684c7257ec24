package ValvaNix;

/**
 * What a group of rows builds up: its values by the position of the operator's output columns.
 */
public abstract class ResultTable {
  /**
   * Read a group's values before clear() starts the next group.
   */
  public abstract Object getValue(int index);

  /**
   * Empties the result for the next group.
   */
  public abstract void clear();
}
