package ValvaNix;

/**
 * Complete: the rows hold the requested columns. Partial: they hold some. None: the response
 * says nothing about them.
 */
public enum ResponseState {
  /**
   * RequestFactoryBase gives None when its task fetched nothing.
   */
  Complete, Partial, None
}
