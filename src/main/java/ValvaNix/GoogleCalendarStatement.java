/*
 * Runs SQL against a GoogleCalendarConnection through the JDBC PreparedStatement interface.
 * Setters store bound values in a list, turning dates, times and URLs into text first. Each
 * execute call hands the SQL and that list to QueryParser, then passes the resulting QueryTable to
 * the connection settings' executeQuery or executeUpdate. The statement holds one outcome at a
 * time. A query leaves a proxied result set and an update count of -1, while an update closes any
 * result set and keeps its row count and its ScriptRunner for getGeneratedKeys. Batches, cancel,
 * and stream or LOB parameters throw SQLFeatureNotSupportedException.
 */
package ValvaNix;

import java.io.InputStream;
import java.io.Reader;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * A statement of a GoogleCalendarConnection, with or without SQL of its own: the SQL is parsed
 * when it runs, with the values bound to its "?" parameters.
 */
public class GoogleCalendarStatement implements PreparedStatement {
  private final GoogleCalendarConnection connection;
  /**
   * May be null when the statement was made without SQL; the no-argument execute methods and
   * getParameterMetaData then fail in sqlOf.
   */
  private final String sql;
  /**
   * Holds parameter N at position N-1. Values stay bound across executions until clearParameters,
   * so running the same statement again reuses them.
   */
  private final ArrayList<Object> parameters = new ArrayList<Object>();
  /**
   * The last query's proxy. It is closed before the next query or update replaces it, and by
   * close().
   */
  private ResultSet resultSet;
  /**
   * The runner of the last update. A later query does not reset it, so getGeneratedKeys still
   * answers for that update.
   */
  private ScriptRunner update;
  /**
   * Follows the JDBC convention: -1 means the current result is a result set or there is none.
   */
  private int updateCount = -1;
  /**
   * maxRows, fetchSize and queryTimeout are only read back by their getters; the execute paths
   * here do not pass them on.
   */
  private int maxRows;
  private int fetchSize;
  private int queryTimeout;
  private boolean closed;

  public GoogleCalendarStatement(GoogleCalendarConnection connection, String sql) {
    this.connection = connection;
    this.sql = sql;
  }

  private void checkOpen() throws SQLException {
    if (closed) {
      throw new SQLException("The statement is closed.");
    }
  }

  /**
   * Grows the list with nulls so that any index can be set in any order. For example, setting
   * index 3 on an empty list gives [null, null, null] and then fills position 2. An index below 1
   * skips the loop and reaches set with a negative position, which ArrayList rejects with
   * IndexOutOfBoundsException.
   */
  private void setParameter(int parameterIndex, Object value) throws SQLException {
    checkOpen();
    while (parameters.size() < parameterIndex) {
      parameters.add(null);
    }
    parameters.set(parameterIndex - 1, value);
  }

  /**
   * Dates and times are bound as their ISO text, a timestamp as its UTC instant.
   */
  private static Object bindable(Object value) {
    // A Timestamp is matched before the general case because its own toString uses the local zone.
    // toInstant().toString() gives the UTC instant in ISO-8601 form, ending in Z.
    if (value instanceof Timestamp) {
      return ((Timestamp) value).toInstant().toString();
    }
    return value == null ? null : value.toString();
  }

  private String sqlOf(String given) throws SQLException {
    if (given == null) {
      throw new SQLException("The statement has no SQL.");
    }
    return given;
  }

  /**
   * Logging comes before the null check, so a missing SQL is still logged as "Executing: null".
   * The SQLException thrown by sqlOf is caught here and goes through failed like any parser error.
   * The whole parameter list is handed to the parser as it stands.
   */
  private QueryTable parse(String sql) throws SQLException {
    try {
      connection.getSettings().getLogger().log(1, LogCategory.QUERY, "Executing: " + sql);
      return QueryParser.parse(sqlOf(sql), parameters);
    } catch (Exception ex) {
      throw failed(ex);
    }
  }

  /**
   * Logs the cause and returns the converted exception rather than throwing it, so callers write
   * "throw failed(ex)".
   */
  private SQLException failed(Exception ex) {
    connection.getSettings().getLogger().log(1, LogCategory.QUERY, "The statement failed: " + ex);
    return DriverErrorHelper.toSqlException(ex);
  }

  @Override
  public ResultSet executeQuery(String sql) throws SQLException {
    return executeQuery(parse(sql));
  }

  /**
   * checkOpen runs only after parsing, so a closed statement still parses and logs before it is
   * rejected. The previous result set is closed first, so at most one open result set belongs to
   * this statement.
   */
  private ResultSet executeQuery(QueryTable query) throws SQLException {
    checkOpen();
    if (resultSet != null) {
      resultSet.close();
    }
    updateCount = -1;
    try {
      // If the settings call fails, resultSet keeps pointing at the proxy that was just closed.
      resultSet = wrap(connection.getSettings().executeQuery(query), this);
    } catch (Exception ex) {
      throw failed(ex);
    }
    return resultSet;
  }

  /**
   * The rows' own result set answers all but these: it keeps no statement, knows no closing, and
   * fails a next() past the end.
   */
  static ResultSet wrap(final ResultSet rows, final Statement statement) {
    // These flags are one-element arrays so that the anonymous handler can change state it
    // captures. They live per proxy, so each wrapped result set has its own closed and ended
    // state.
    final boolean[] closed = {false};
    final boolean[] ended = {false};
    return (ResultSet) Proxy.newProxyInstance(ResultSet.class.getClassLoader(), new Class<?>[] {ResultSet.class}, new InvocationHandler() {
      @Override
      public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        // Only isClosed and getStatement are answered without touching rows. close sets the flag
        // and then falls through to the delegation below, so the underlying result set is closed
        // too.
        switch (method.getName()) {
          case "isClosed":
            return closed[0];
          case "getStatement":
            return statement;
          case "close":
            closed[0] = true;
            break;
          case "next":
            // The short-circuit OR stops calling rows.next() once it has returned false. Every
            // later next() returns false without reaching the underlying rows.
            ended[0] = ended[0] || !rows.next();
            return !ended[0];
          default:
            break;
        }
        try {
          return method.invoke(rows, args);
        } catch (InvocationTargetException ex) {
          // Unwraps the reflection wrapper so that callers see the delegate's own exception, such
          // as its SQLException, and not InvocationTargetException.
          throw ex.getCause();
        }
      }
    });
  }

  @Override
  public ResultSet executeQuery() throws SQLException {
    // Parses the SQL given at construction with the parameters bound so far.
    return executeQuery(sql);
  }

  @Override
  public boolean execute(String sql) throws SQLException {
    QueryTable query = parse(sql);
    // Only SELECT and UNKNOWN run as queries. Any other type, for example an INSERT, goes to
    // executeUpdate and returns false, and the caller then reads getUpdateCount instead of
    // getResultSet.
    if (query.getStatementType() != StatementType.SELECT && query.getStatementType() != StatementType.UNKNOWN) {
      executeUpdate(query);
      return false;
    }
    executeQuery(query);
    return true;
  }

  @Override
  public boolean execute() throws SQLException {
    return execute(sql);
  }

  @Override
  public boolean execute(String sql, int autoGeneratedKeys) throws SQLException {
    // The key and column arguments here and in the matching executeUpdate overloads are ignored.
    // Generated keys are always available through getGeneratedKeys after an update.
    return execute(sql);
  }

  @Override
  public boolean execute(String sql, int[] columnIndexes) throws SQLException {
    return execute(sql);
  }

  @Override
  public boolean execute(String sql, String[] columnNames) throws SQLException {
    return execute(sql);
  }

  @Override
  public int executeUpdate(String sql) throws SQLException {
    return executeUpdate(parse(sql));
  }

  /**
   * The result set is closed and nulled so that getResultSet returns null after an update, as JDBC
   * expects.
   */
  private int executeUpdate(QueryTable query) throws SQLException {
    checkOpen();
    if (resultSet != null) {
      resultSet.close();
      resultSet = null;
    }
    try {
      // On failure, update and updateCount keep the values from the previous run.
      update = connection.getSettings().executeUpdate(query);
    } catch (Exception ex) {
      throw failed(ex);
    }
    // A null runner counts as one affected row. Otherwise the runner's own count is used.
    updateCount = update == null ? 1 : update.getAffectedRows();
    return updateCount;
  }

  @Override
  public int executeUpdate() throws SQLException {
    return executeUpdate(sql);
  }

  @Override
  public int executeUpdate(String sql, int autoGeneratedKeys) throws SQLException {
    return executeUpdate(sql);
  }

  @Override
  public int executeUpdate(String sql, int[] columnIndexes) throws SQLException {
    return executeUpdate(sql);
  }

  @Override
  public int executeUpdate(String sql, String[] columnNames) throws SQLException {
    return executeUpdate(sql);
  }

  @Override
  public ResultSet getResultSet() throws SQLException {
    return resultSet;
  }

  @Override
  public int getUpdateCount() throws SQLException {
    return updateCount;
  }

  @Override
  public boolean getMoreResults() throws SQLException {
    return getMoreResults(CLOSE_CURRENT_RESULT);
  }

  @Override
  public boolean getMoreResults(int current) throws SQLException {
    // Always reports that no further result exists and clears the current outcome. With
    // KEEP_CURRENT_RESULT the result set stays open, but the statement drops its reference, so a
    // later close() will not close it.
    if (resultSet != null && current != KEEP_CURRENT_RESULT) {
      resultSet.close();
    }
    resultSet = null;
    updateCount = -1;
    return false;
  }

  @Override
  public ResultSetMetaData getMetaData() throws SQLException {
    // Taken from the last query's result set, not from the SQL. It is null before any query has
    // run and after an update.
    return resultSet == null ? null : resultSet.getMetaData();
  }

  @Override
  public ParameterMetaData getParameterMetaData() throws SQLException {
    checkOpen();
    // Built from the text of the constructor's SQL, so it works before any execution but throws
    // when the statement has no SQL.
    return new ParameterMetaDataWrapper(new StatementParameters(sqlOf(sql)));
  }

  @Override
  public ResultSet getGeneratedKeys() throws SQLException {
    // Depends on update still holding the last update's runner. A statement that has only run
    // queries has none.
    if (update == null) {
      throw new SQLException("No INSERT, UPDATE or DELETE has run on this statement.");
    }
    try {
      // The keys come back through the same proxy as query results, so getStatement on them
      // returns this statement.
      return wrap(update.getGeneratedKeys(), this);
    } catch (SqlException ex) {
      // The runner's SqlException is converted by the same helper that failed uses, without being
      // logged.
      throw DriverErrorHelper.toSqlException(ex);
    }
  }

  @Override
  public void clearParameters() throws SQLException {
    // Needs no open check and works on a closed statement. After it runs, every parameter index is
    // unbound again.
    parameters.clear();
  }

  @Override
  public void addBatch() throws SQLException {
    throw new SQLFeatureNotSupportedException("Batches are not supported.");
  }

  @Override
  public void addBatch(String sql) throws SQLException {
    throw new SQLFeatureNotSupportedException("Batches are not supported.");
  }

  @Override
  public void clearBatch() throws SQLException {
  }

  @Override
  public int[] executeBatch() throws SQLException {
    throw new SQLFeatureNotSupportedException("Batches are not supported.");
  }

  @Override
  public void cancel() throws SQLException {
    throw new SQLFeatureNotSupportedException("Cancel is not supported.");
  }

  @Override
  public void close() throws SQLException {
    // Closes the current result set but keeps the reference, and it does not touch the connection.
    // Calling close again is harmless, because closing the proxy only sets its flag again and
    // delegates.
    if (resultSet != null) {
      resultSet.close();
    }
    closed = true;
  }

  @Override
  public boolean isClosed() throws SQLException {
    return closed;
  }

  @Override
  public void closeOnCompletion() throws SQLException {
  }

  @Override
  public boolean isCloseOnCompletion() throws SQLException {
    return false;
  }

  @Override
  public Connection getConnection() throws SQLException {
    return connection;
  }

  @Override
  public SQLWarning getWarnings() throws SQLException {
    // No warnings are ever collected, so this is always null and clearWarnings has nothing to
    // clear.
    return null;
  }

  @Override
  public void clearWarnings() throws SQLException {
  }

  /**
   * The cursor name, escape processing and fetch direction are accepted and dropped. The direction
   * reported is always FETCH_FORWARD.
   */
  @Override
  public void setCursorName(String name) throws SQLException {
  }

  @Override
  public void setEscapeProcessing(boolean enable) throws SQLException {
  }

  @Override
  public void setFetchDirection(int direction) throws SQLException {
  }

  @Override
  public int getFetchDirection() throws SQLException {
    return ResultSet.FETCH_FORWARD;
  }

  @Override
  public void setFetchSize(int rows) throws SQLException {
    fetchSize = rows;
  }

  @Override
  public int getFetchSize() throws SQLException {
    return fetchSize;
  }

  @Override
  public void setMaxFieldSize(int max) throws SQLException {
  }

  @Override
  public int getMaxFieldSize() throws SQLException {
    return 0;
  }

  @Override
  public void setMaxRows(int max) throws SQLException {
    maxRows = max;
  }

  @Override
  public int getMaxRows() throws SQLException {
    return maxRows;
  }

  @Override
  public void setQueryTimeout(int seconds) throws SQLException {
    queryTimeout = seconds;
  }

  @Override
  public int getQueryTimeout() throws SQLException {
    return queryTimeout;
  }

  @Override
  public void setPoolable(boolean poolable) throws SQLException {
  }

  @Override
  public boolean isPoolable() throws SQLException {
    return false;
  }

  @Override
  public int getResultSetConcurrency() throws SQLException {
    return ResultSet.CONCUR_READ_ONLY;
  }

  @Override
  public int getResultSetHoldability() throws SQLException {
    return ResultSet.CLOSE_CURSORS_AT_COMMIT;
  }

  @Override
  public int getResultSetType() throws SQLException {
    return ResultSet.TYPE_FORWARD_ONLY;
  }

  @Override
  public void setArray(int parameterIndex, Array x) throws SQLException {
    throw new SQLFeatureNotSupportedException("setArray is not supported.");
  }

  @Override
  public void setAsciiStream(int parameterIndex, InputStream x) throws SQLException {
    throw new SQLFeatureNotSupportedException("setAsciiStream is not supported.");
  }

  @Override
  public void setAsciiStream(int parameterIndex, InputStream x, int length) throws SQLException {
    throw new SQLFeatureNotSupportedException("setAsciiStream is not supported.");
  }

  @Override
  public void setAsciiStream(int parameterIndex, InputStream x, long length) throws SQLException {
    throw new SQLFeatureNotSupportedException("setAsciiStream is not supported.");
  }

  @Override
  public void setBigDecimal(int parameterIndex, BigDecimal x) throws SQLException {
    setParameter(parameterIndex, x);
  }

  @Override
  public void setBinaryStream(int parameterIndex, InputStream x) throws SQLException {
    throw new SQLFeatureNotSupportedException("setBinaryStream is not supported.");
  }

  @Override
  public void setBinaryStream(int parameterIndex, InputStream x, int length) throws SQLException {
    throw new SQLFeatureNotSupportedException("setBinaryStream is not supported.");
  }

  @Override
  public void setBinaryStream(int parameterIndex, InputStream x, long length) throws SQLException {
    throw new SQLFeatureNotSupportedException("setBinaryStream is not supported.");
  }

  @Override
  public void setBlob(int parameterIndex, InputStream x) throws SQLException {
    throw new SQLFeatureNotSupportedException("setBlob is not supported.");
  }

  @Override
  public void setBlob(int parameterIndex, InputStream x, long length) throws SQLException {
    throw new SQLFeatureNotSupportedException("setBlob is not supported.");
  }

  @Override
  public void setBlob(int parameterIndex, Blob x) throws SQLException {
    throw new SQLFeatureNotSupportedException("setBlob is not supported.");
  }

  @Override
  public void setBoolean(int parameterIndex, boolean x) throws SQLException {
    // The primitive is boxed, here to Boolean, so the parser receives wrapper objects and not
    // text.
    setParameter(parameterIndex, x);
  }

  @Override
  public void setByte(int parameterIndex, byte x) throws SQLException {
    setParameter(parameterIndex, x);
  }

  @Override
  public void setBytes(int parameterIndex, byte[] x) throws SQLException {
    // The array reference is stored as given, so changes the caller makes before execution are
    // seen by the parser.
    setParameter(parameterIndex, x);
  }

  @Override
  public void setCharacterStream(int parameterIndex, Reader x) throws SQLException {
    throw new SQLFeatureNotSupportedException("setCharacterStream is not supported.");
  }

  @Override
  public void setCharacterStream(int parameterIndex, Reader x, int length) throws SQLException {
    throw new SQLFeatureNotSupportedException("setCharacterStream is not supported.");
  }

  @Override
  public void setCharacterStream(int parameterIndex, Reader x, long length) throws SQLException {
    throw new SQLFeatureNotSupportedException("setCharacterStream is not supported.");
  }

  @Override
  public void setClob(int parameterIndex, Reader x) throws SQLException {
    throw new SQLFeatureNotSupportedException("setClob is not supported.");
  }

  @Override
  public void setClob(int parameterIndex, Reader x, long length) throws SQLException {
    throw new SQLFeatureNotSupportedException("setClob is not supported.");
  }

  @Override
  public void setClob(int parameterIndex, Clob x) throws SQLException {
    throw new SQLFeatureNotSupportedException("setClob is not supported.");
  }

  @Override
  public void setDate(int parameterIndex, Date x) throws SQLException {
    // Goes through bindable, so the stored value is the date's toString text. The Calendar
    // overloads ignore the calendar and bind the same text.
    setParameter(parameterIndex, bindable(x));
  }

  @Override
  public void setDate(int parameterIndex, Date x, Calendar cal) throws SQLException {
    setParameter(parameterIndex, bindable(x));
  }

  @Override
  public void setDouble(int parameterIndex, double x) throws SQLException {
    setParameter(parameterIndex, x);
  }

  @Override
  public void setFloat(int parameterIndex, float x) throws SQLException {
    setParameter(parameterIndex, x);
  }

  @Override
  public void setInt(int parameterIndex, int x) throws SQLException {
    setParameter(parameterIndex, x);
  }

  @Override
  public void setLong(int parameterIndex, long x) throws SQLException {
    setParameter(parameterIndex, x);
  }

  @Override
  public void setNCharacterStream(int parameterIndex, Reader x) throws SQLException {
    throw new SQLFeatureNotSupportedException("setNCharacterStream is not supported.");
  }

  @Override
  public void setNCharacterStream(int parameterIndex, Reader x, long length) throws SQLException {
    throw new SQLFeatureNotSupportedException("setNCharacterStream is not supported.");
  }

  @Override
  public void setNClob(int parameterIndex, Reader x) throws SQLException {
    throw new SQLFeatureNotSupportedException("setNClob is not supported.");
  }

  @Override
  public void setNClob(int parameterIndex, Reader x, long length) throws SQLException {
    throw new SQLFeatureNotSupportedException("setNClob is not supported.");
  }

  @Override
  public void setNClob(int parameterIndex, NClob x) throws SQLException {
    throw new SQLFeatureNotSupportedException("setNClob is not supported.");
  }

  @Override
  public void setNString(int parameterIndex, String x) throws SQLException {
    setParameter(parameterIndex, x);
  }

  @Override
  public void setNull(int parameterIndex, int sqlType) throws SQLException {
    // The SQL type and type name are ignored. The position simply holds null, the same as an unset
    // position filled by padding.
    setParameter(parameterIndex, null);
  }

  @Override
  public void setNull(int parameterIndex, int sqlType, String typeName) throws SQLException {
    setParameter(parameterIndex, null);
  }

  @Override
  public void setObject(int parameterIndex, Object x) throws SQLException {
    // Any java.util.Date, including the java.sql subtypes, is turned into text by bindable. Every
    // other object is stored unchanged, and the target type and scale are ignored.
    setParameter(parameterIndex, x instanceof java.util.Date ? bindable(x) : x);
  }

  @Override
  public void setObject(int parameterIndex, Object x, int targetSqlType) throws SQLException {
    setParameter(parameterIndex, x instanceof java.util.Date ? bindable(x) : x);
  }

  @Override
  public void setObject(int parameterIndex, Object x, int targetSqlType, int scaleOrLength) throws SQLException {
    setParameter(parameterIndex, x instanceof java.util.Date ? bindable(x) : x);
  }

  @Override
  public void setRef(int parameterIndex, Ref x) throws SQLException {
    throw new SQLFeatureNotSupportedException("setRef is not supported.");
  }

  @Override
  public void setRowId(int parameterIndex, RowId x) throws SQLException {
    throw new SQLFeatureNotSupportedException("setRowId is not supported.");
  }

  @Override
  public void setSQLXML(int parameterIndex, SQLXML x) throws SQLException {
    throw new SQLFeatureNotSupportedException("setSQLXML is not supported.");
  }

  @Override
  public void setShort(int parameterIndex, short x) throws SQLException {
    setParameter(parameterIndex, x);
  }

  @Override
  public void setString(int parameterIndex, String x) throws SQLException {
    setParameter(parameterIndex, x);
  }

  @Override
  public void setTime(int parameterIndex, Time x) throws SQLException {
    setParameter(parameterIndex, bindable(x));
  }

  @Override
  public void setTime(int parameterIndex, Time x, Calendar cal) throws SQLException {
    setParameter(parameterIndex, bindable(x));
  }

  @Override
  public void setTimestamp(int parameterIndex, Timestamp x) throws SQLException {
    // Both timestamp overloads bind the UTC instant text, so the Calendar argument has no effect.
    setParameter(parameterIndex, bindable(x));
  }

  @Override
  public void setTimestamp(int parameterIndex, Timestamp x, Calendar cal) throws SQLException {
    setParameter(parameterIndex, bindable(x));
  }

  @Override
  public void setURL(int parameterIndex, URL x) throws SQLException {
    // Stored as its text form; a null URL stays null.
    setParameter(parameterIndex, x == null ? null : x.toString());
  }

  @Override
  public void setUnicodeStream(int parameterIndex, InputStream x, int length) throws SQLException {
    throw new SQLFeatureNotSupportedException("setUnicodeStream is not supported.");
  }

  @Override
  public <T> T unwrap(Class<T> iface) throws SQLException {
    // Delegated to the helper that also converts exceptions; isWrapperFor checks the instance
    // directly, so it is true for this class, PreparedStatement and Statement.
    return DriverErrorHelper.unwrap(this, iface);
  }

  @Override
  public boolean isWrapperFor(Class<?> iface) throws SQLException {
    return iface.isInstance(this);
  }
}
