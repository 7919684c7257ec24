package ValvaNix;

/**
 * Checks a finished response: the status, the body and the request's error (null when the
 * request succeeded).
 */
public interface ResponseHandler {
  /**
   * The body arrives as raw bytes; decoding it is up to the handler.
   */
  void onResponse(int httpStatus, byte[] result, SqlException requestException) throws SqlException;

  void onRequestUrl(String uri);
}
