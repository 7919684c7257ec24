package ValvaNix;

/**
 * Receives each row that an op called through RequestContext.execute emits.
 */
public interface RequestHandler {
  /**
   * When this is called, the row is already the caller's current row.
   */
  void handleRow(ResponseEntry row) throws SqlException;
}
