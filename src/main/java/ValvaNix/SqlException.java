package ValvaNix;

/**
 * The driver's checked error. The JDBC layer turns it into a java.sql.SQLException.
 */
public class SqlException extends Exception {
  /**
   * Without arguments, getMessage() returns null.
   */
  public SqlException() {
  }

  public SqlException(String message) {
    super(message);
  }

  /**
   * The cause is kept for getCause().
   */
  public SqlException(String message, Throwable cause) {
    super(message, cause);
  }
}
