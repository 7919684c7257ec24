package ValvaNix;

/**
 * The "*" of a select list.
 */
public class WildcardItem extends NamedItem {
  public WildcardItem() {
    // The item's name is the "*" itself.
    super("*", null);
  }
}
