package ValvaNix;

/**
 * Runs a visitor over the subqueries of a statement, which collects the calls that depend on the
 * scope it filters.
 */
public interface DependencyFinder {
  SubqueryVisitor collect(SubqueryVisitor visitor);
}
