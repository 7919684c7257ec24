package ValvaNix;

/**
 * Listener that is notified with a comparison criterion.
 */
public interface CriteriaListener {
  /**
   * Implementations may throw any exception; callers must handle it.
   */
  void fireCriteria(ExecutionContext context, ComparisonExpression comparison) throws Exception;
}
