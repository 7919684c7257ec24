package ValvaNix;

/**
 * What an expression is evaluated with: the connection and the function registry of the
 * statement.
 */
public class EvalContext {
  private final ConnectionSettings connection;
  private final FunctionRegistry functions;

  public EvalContext(ConnectionSettings connection, FunctionRegistry functions) {
    this.connection = connection;
    this.functions = functions;
  }

  public ConnectionSettings getConnection() {
    return connection;
  }

  public FunctionRegistry getFunctions() {
    return functions;
  }
}
