package ValvaNix;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Runs requests in an execution context. A WHERE without columns that is not true leaves no row
 * to fetch, so no request is sent. Each WHERE comparison goes to the context's CriteriaListener.
 */
public class RequestFactoryBase {
  private final ExecutionContext context;

  public RequestFactoryBase(ExecutionContext context) {
    this.context = context;
  }

  public ServerResponse execute(ProcessingRequest request) throws Exception {
    Operand where = request.getQuery().getIdQuery();
    // Criteria fire before the short cut below, so the listener sees the comparisons even when no
    // request is sent.
    fireCriteria(where);
    ResultTask task = new DelegateTask(request);
    // A condition without columns is evaluated once on an empty row; false or null means no row
    // can match.
    if (where != null && !ScriptRunner.usesColumns(where) && !Boolean.TRUE.equals(ScriptRunner.evaluate(where, new HashMap<String, Object>(), null, request.getContext()))) {
      // The cast holds because task was made a DelegateTask just above.
      task = new FalseResultTask((DelegateTask) task);
    }
    boolean fetched = task.run();
    // The rows are copied into a new list, and a task that fetched nothing gives the state None.
    return new RequestResult(fetched ? ResponseState.Complete : ResponseState.None, ResponseKey.Rows, new ArrayList<Object>(request.getRunner().getRows()));
  }

  /**
   * Walks through AND, OR and NOT; comparisons inside other operands are not reported, and a null
   * condition fires nothing.
   */
  private void fireCriteria(Operand condition) throws Exception {
    if (condition instanceof LogicalExpression) {
      fireCriteria(((LogicalExpression) condition).getLeft());
      fireCriteria(((LogicalExpression) condition).getRight());
    } else if (condition instanceof UnaryExpression) {
      fireCriteria(((UnaryExpression) condition).getOperand());
    } else if (condition instanceof ComparisonExpression && context.getCriteriaListener() != null) {
      context.getCriteriaListener().fireCriteria(context, (ComparisonExpression) condition);
    }
  }
}
