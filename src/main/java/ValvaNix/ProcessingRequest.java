package ValvaNix;

/**
 * A SELECT's request to the service: the statement, the runner of the table's script for the
 * columns it reads, the table, and what the statement's expressions are evaluated with.
 */
public class ProcessingRequest {
  private final QueryContext query;
  private final ScriptRunner runner;
  private final CalendarSchema schema;
  private final EvalContext context;

  /**
   * Keeps the four references as given; none is checked for null or copied.
   */
  public ProcessingRequest(QueryContext query, ScriptRunner runner, CalendarSchema schema, EvalContext context) {
    this.query = query;
    this.runner = runner;
    this.schema = schema;
    this.context = context;
  }

  /**
   * What the statement's expressions are evaluated with.
   */
  public EvalContext getContext() {
    return context;
  }

  public ScriptRunner getRunner() {
    return runner;
  }

  public CalendarSchema getSchema() {
    return schema;
  }

  public QueryContext getQuery() {
    return query;
  }
}
