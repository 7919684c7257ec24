package ValvaNix;

/**
 * A column a plan node refers to; an operand that is no column is ignored.
 */
public class ExprItem {
  private NamedItem ref;

  public ExprItem(NamedItem ref) {
    this.ref = ref;
  }

  public boolean isIgnored() {
    // A null ref marks an operand that is not a column.
    return ref == null;
  }

  public NamedItem getRef() {
    return ref;
  }

  protected void setRef(NamedItem ref) {
    this.ref = ref;
  }
}
