package ValvaNix;

/**
 * The scope a SubqueryVisitor looks for: a statement, and how many subquery levels below it.
 */
public class ScopeFilter {
  private final QueryTable query;
  private final int depth;

  public ScopeFilter(QueryTable query, int depth) {
    this.query = query;
    // Both fields are final, so a filter cannot change once made.
    this.depth = depth;
  }
}
