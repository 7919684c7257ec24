package ValvaNix;

/**
 * Fetches a request's rows: runs the table's script for the statement.
 */
public class DelegateTask extends ResultTask {
  private final ProcessingRequest request;

  public DelegateTask(ProcessingRequest request) {
    this.request = request;
  }

  @Override
  public boolean run() throws Exception {
    // Runs the request's runner on the root of its schema.
    request.getRunner().run(request.getSchema().getRoot());
    return true;
  }
}
