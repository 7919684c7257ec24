package ValvaNix;

import java.sql.SQLException;

/**
 * Helpers of the driver's start: the connection string, the connection object and errors.
 */
public class DriverErrorHelper {
  /**
   * The connection string to parse; a null string is empty.
   */
  public static String resolvePath(String connectionString) {
    // Null is treated as an empty connection string, so parsing never sees null.
    return connectionString == null ? "" : connectionString;
  }

  /**
   * The object behind a JDBC proxy, or the object itself.
   */
  public static Object unwrapProxy(Object connection) {
    return connection instanceof ProxyWrapper ? ((ProxyWrapper) connection).getImpl() : connection;
  }

  /**
   * A JDBC object as the interface asked for, which it must implement itself.
   */
  public static <T> T unwrap(Object object, Class<T> iface) throws SQLException {
    if (iface.isInstance(object)) {
      return iface.cast(object);
    }
    // Follows the JDBC unwrap contract: throws rather than returning null.
    throw new SQLException("Not a wrapper for " + iface.getName());
  }

  public static SQLException toSqlException(Exception ex) {
    // SQLExceptions pass through unchanged, and SqlStateException converts itself. Anything else
    // is wrapped, keeping its message and cause.
    if (ex instanceof SQLException) {
      return (SQLException) ex;
    }
    if (ex instanceof SqlStateException) {
      return ((SqlStateException) ex).toSqlException();
    }
    return new SQLException(ex.getMessage(), ex);
  }
}
