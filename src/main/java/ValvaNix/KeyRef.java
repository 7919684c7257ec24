package ValvaNix;

/**
 * A key of a slice as an item of its node: once bound, the key value under the node's column.
 * The table is not kept.
 */
public class KeyRef extends ExprItem {
  private final LiteralExpression value;
  private final QueryNode node;

  public KeyRef(LiteralExpression value, QueryNode node, TableDescriptor table) {
    // No ref until bind runs.
    super(null);
    this.value = value;
    this.node = node;
  }

  public void bind(PlanContext context) {
    for (ExprItem item : node.collectItems()) {
      if (!item.isIgnored()) {
        // Each item not ignored replaces the ref, so the last such item's name is the one kept.
        setRef(new NamedItem(item.getRef().getName(), value));
      }
    }
  }
}
