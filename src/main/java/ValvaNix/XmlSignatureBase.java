package ValvaNix;

/**
 * The base of the XML signature state classes. The constructor does not call init(), since a
 * subclass's fields are not yet set while it runs; subclasses call it from their own constructor.
 */
abstract class XmlSignatureBase {
  /**
   * Runs only once the subclass has set its own fields, so it may read them.
   */
  public abstract void init();
}
