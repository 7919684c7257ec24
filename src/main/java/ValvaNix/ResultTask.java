package ValvaNix;

/**
 * A step that gives a request's rows; run() tells whether it fetched them.
 */
public abstract class ResultTask {
  /**
   * RequestFactoryBase maps true to Complete and false to None.
   */
  public abstract boolean run() throws Exception;
}
