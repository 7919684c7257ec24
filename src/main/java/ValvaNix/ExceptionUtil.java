package ValvaNix;

import java.net.HttpURLConnection;

/**
 * Conversions between the driver's errors and other exceptions.
 */
public class ExceptionUtil {
  public static SqlException wrap(Throwable error) {
    if (error instanceof SqlException) {
      return (SqlException) error;
    }
    // A null message falls back to toString(), so the message is never null.
    return new SqlException(error.getMessage() != null ? error.getMessage() : error.toString(), error);
  }

  public static SqlException attachCause(QueryException error, Throwable cause) {
    // initCause allows one call only, so a second attach throws.
    error.initCause(cause);
    return error;
  }

  public static SqlException attachCauseAuth(QueryException error, Throwable cause) {
    return attachCause(error, cause);
  }

  /**
   * Whether the service did not find what the request named: a 404 answer, here or as the cause.
   */
  public static boolean isNotFound(SqlException error) {
    // Follows the cause chain, so a 404 wrapped in other errors still counts.
    for (Throwable e = error; e != null; e = e.getCause()) {
      if (e instanceof QueryException && ((QueryException) e).getCode() == HttpURLConnection.HTTP_NOT_FOUND) {
        return true;
      }
    }
    return false;
  }

  /**
   * The error's code as text: the HTTP status for a failed request; empty when it has none.
   */
  public static String getErrorCode(SqlException error) {
    return error instanceof QueryException ? String.valueOf(((QueryException) error).getCode()) : "";
  }
}
