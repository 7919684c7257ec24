package ValvaNix;

/**
 * The values a response gathers: the rows it fetched, the columns it read.
 */
public enum ResponseKey {
  /**
   * RequestFactoryBase gathers the fetched rows under Rows.
   */
  Rows, Columns
}
