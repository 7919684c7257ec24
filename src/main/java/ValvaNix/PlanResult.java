package ValvaNix;

/**
 * The plan of a query: its root node, and where the indexes of its tables are looked up.
 */
public class PlanResult {
  private final QueryNode root;
  private final IndexLookup lookup;

  public PlanResult(QueryNode root, IndexLookup lookup) {
    // The root is the node the plan's stages are read from.
    this.root = root;
    this.lookup = lookup;
  }

  public QueryNode getRoot() {
    return root;
  }

  public IndexLookup getLookup() {
    return lookup;
  }
}
