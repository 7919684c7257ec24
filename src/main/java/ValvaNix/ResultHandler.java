package ValvaNix;

/**
 * An op that a script calls: it reads its input from the context and emits its rows into it.
 */
public interface ResultHandler {
  String getName();

  /**
   * ScriptRunner does not catch a SqlException thrown here, so it ends the statement.
   */
  void execute(RequestContext context) throws SqlException;
}
