/*
 * A JDBC Connection that keeps no transactions or savepoints and passes statements and metadata on
 * to other classes of the driver. It holds the settings given at construction, the Driver and
 * Properties given to configure, and the URL given to setUrl. getMetaData hands the driver and url
 * on to GoogleCalendarMetaData, which reads driver versions from them, so configure and setUrl are
 * expected to run before it. A closed flag, set by close or abort, makes checkOpen throw SQLSTATE
 * 08003 in the methods that call it. Methods without that check, such as getAutoCommit or
 * getCatalog, still answer after close.
 */
package ValvaNix;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

/**
 * A JDBC connection to the calendar service. It holds the connection's settings; the service
 * keeps no transactions, so every change is committed at once.
 */
public class GoogleCalendarConnection implements Connection, ConnectionSetup {
  /**
   * The connection's settings: isReadOnly reads its Readonly property, and the metadata reads the
   * table list through getSettings.
   */
  private final ConnectionSettings settings;
  private Driver driver;
  /**
   * Starts as an empty Properties so client info can be set before configure runs. configure
   * replaces it with the caller's object, and later client info is written into that object.
   */
  private Properties properties = new Properties();
  private String url;
  /**
   * Set by close and abort and never cleared, so a closed connection stays closed.
   */
  private boolean closed;
  private SQLWarning warnings;

  public GoogleCalendarConnection(ConnectionSettings settings) {
    this.settings = settings;
  }

  public ConnectionSettings getSettings() {
    return settings;
  }

  /**
   * Stores the driver that getMetaData passes on for the driver version answers, and the
   * properties that client info then reads and writes.
   */
  @Override
  public void configure(Driver driver, Properties properties) {
    this.driver = driver;
    this.properties = properties;
  }

  @Override
  public void setUrl(String url) {
    this.url = url;
  }

  /**
   * Guards the methods that need a live connection: once close or abort has run they throw with
   * SQLSTATE 08003 instead of doing nothing.
   */
  private void checkOpen() throws SQLException {
    if (closed) {
      throw new SQLException("The connection is closed.", "08003");
    }
  }

  @Override
  public Statement createStatement() throws SQLException {
    return createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
  }

  @Override
  public PreparedStatement prepareStatement(String sql) throws SQLException {
    return prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
  }

  @Override
  public CallableStatement prepareCall(String sql) throws SQLException {
    return prepareCall(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
  }

  @Override
  public String nativeSQL(String sql) throws SQLException {
    return sql;
  }

  /**
   * The value is ignored and only the open check runs; getAutoCommit always answers true, because
   * every change is committed at once.
   */
  @Override
  public void setAutoCommit(boolean autoCommit) throws SQLException {
    checkOpen();
  }

  @Override
  public boolean getAutoCommit() throws SQLException {
    return true;
  }

  /**
   * There is nothing pending to commit or undo, so commit and rollback only check that the
   * connection is open.
   */
  @Override
  public void commit() throws SQLException {
    checkOpen();
  }

  @Override
  public void rollback() throws SQLException {
    checkOpen();
  }

  /**
   * Only the flag is set; statements made earlier are not told, and nothing is sent to the
   * service.
   */
  @Override
  public void close() throws SQLException {
    closed = true;
  }

  @Override
  public boolean isClosed() throws SQLException {
    return closed;
  }

  @Override
  public DatabaseMetaData getMetaData() throws SQLException {
    checkOpen();
    return new GoogleCalendarMetaData(this, driver, url);
  }

  @Override
  public void setReadOnly(boolean readOnly) throws SQLException {
    checkOpen();
  }

  /**
   * True only when the Readonly setting is "true" in any letter case; a missing setting gives
   * false. setReadOnly does not change this answer.
   */
  @Override
  public boolean isReadOnly() throws SQLException {
    return "true".equalsIgnoreCase(settings.getProperty("Readonly"));
  }

  /**
   * The catalog cannot be changed; getCatalog always reports GoogleCalendar, the same name the
   * metadata uses as both catalog and schema.
   */
  @Override
  public void setCatalog(String catalog) throws SQLException {
  }

  @Override
  public String getCatalog() throws SQLException {
    return "GoogleCalendar";
  }

  /**
   * Only TRANSACTION_NONE is accepted; asking for TRANSACTION_READ_COMMITTED, for example, throws
   * SQLFeatureNotSupportedException.
   */
  @Override
  public void setTransactionIsolation(int level) throws SQLException {
    if (level != TRANSACTION_NONE) {
      throw new SQLFeatureNotSupportedException("Transactions are not supported.");
    }
  }

  @Override
  public int getTransactionIsolation() throws SQLException {
    return TRANSACTION_NONE;
  }

  @Override
  public SQLWarning getWarnings() throws SQLException {
    return warnings;
  }

  @Override
  public void clearWarnings() throws SQLException {
    warnings = null;
  }

  /**
   * The shorter overloads fill in CLOSE_CURSORS_AT_COMMIT and then reach the four-argument forms,
   * which ignore type, concurrency and holdability, so every statement behaves the same.
   */
  @Override
  public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
    return createStatement(resultSetType, resultSetConcurrency, ResultSet.CLOSE_CURSORS_AT_COMMIT);
  }

  @Override
  public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
    return prepareStatement(sql, resultSetType, resultSetConcurrency, ResultSet.CLOSE_CURSORS_AT_COMMIT);
  }

  @Override
  public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
    return prepareCall(sql, resultSetType, resultSetConcurrency, ResultSet.CLOSE_CURSORS_AT_COMMIT);
  }

  @Override
  public Map<String, Class<?>> getTypeMap() throws SQLException {
    return new HashMap<String, Class<?>>();
  }

  @Override
  public void setTypeMap(Map<String, Class<?>> map) throws SQLException {
  }

  @Override
  public void setHoldability(int holdability) throws SQLException {
  }

  @Override
  public int getHoldability() throws SQLException {
    return ResultSet.CLOSE_CURSORS_AT_COMMIT;
  }

  @Override
  public Savepoint setSavepoint() throws SQLException {
    throw new SQLFeatureNotSupportedException("Savepoints are not supported.");
  }

  @Override
  public Savepoint setSavepoint(String name) throws SQLException {
    throw new SQLFeatureNotSupportedException("Savepoints are not supported.");
  }

  @Override
  public void rollback(Savepoint savepoint) throws SQLException {
    throw new SQLFeatureNotSupportedException("Savepoints are not supported.");
  }

  @Override
  public void releaseSavepoint(Savepoint savepoint) throws SQLException {
    throw new SQLFeatureNotSupportedException("Savepoints are not supported.");
  }

  /**
   * A plain statement is a GoogleCalendarStatement with no SQL; prepareStatement makes the same
   * class with the SQL text.
   */
  @Override
  public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
    checkOpen();
    return new GoogleCalendarStatement(this, null);
  }

  @Override
  public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
    checkOpen();
    return new GoogleCalendarStatement(this, sql);
  }

  /**
   * The open check comes first, so a closed connection reports 08003 rather than the
   * unsupported-feature error.
   */
  @Override
  public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
    checkOpen();
    throw new SQLFeatureNotSupportedException("Callable statements are not supported; run a procedure with EXEC through a Statement.");
  }

  /**
   * The generated-key flag and the column lists are dropped; the statement is the same as
   * prepareStatement(sql) gives.
   */
  @Override
  public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException {
    return prepareStatement(sql);
  }

  @Override
  public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException {
    return prepareStatement(sql);
  }

  @Override
  public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException {
    return prepareStatement(sql);
  }

  @Override
  public Clob createClob() throws SQLException {
    throw new SQLFeatureNotSupportedException("Clob is not supported.");
  }

  @Override
  public Blob createBlob() throws SQLException {
    throw new SQLFeatureNotSupportedException("Blob is not supported.");
  }

  @Override
  public NClob createNClob() throws SQLException {
    throw new SQLFeatureNotSupportedException("NClob is not supported.");
  }

  @Override
  public SQLXML createSQLXML() throws SQLException {
    throw new SQLFeatureNotSupportedException("SQLXML is not supported.");
  }

  /**
   * The timeout is ignored and the service is not contacted; the answer is only whether close or
   * abort has run.
   */
  @Override
  public boolean isValid(int timeout) throws SQLException {
    return !closed;
  }

  /**
   * Writes straight into the held Properties, which after configure is the object the caller
   * passed in; getClientInfo() returns that same object.
   */
  @Override
  public void setClientInfo(String name, String value) throws SQLClientInfoException {
    properties.setProperty(name, value);
  }

  @Override
  public void setClientInfo(Properties properties) throws SQLClientInfoException {
    this.properties.putAll(properties);
  }

  @Override
  public String getClientInfo(String name) throws SQLException {
    return properties.getProperty(name);
  }

  @Override
  public Properties getClientInfo() throws SQLException {
    return properties;
  }

  @Override
  public Array createArrayOf(String typeName, Object[] elements) throws SQLException {
    throw new SQLFeatureNotSupportedException("Arrays are not supported.");
  }

  @Override
  public Struct createStruct(String typeName, Object[] attributes) throws SQLException {
    throw new SQLFeatureNotSupportedException("Structs are not supported.");
  }

  @Override
  public void setSchema(String schema) throws SQLException {
  }

  @Override
  public String getSchema() throws SQLException {
    return "GoogleCalendar";
  }

  /**
   * The executor is ignored; aborting only marks the connection closed, as close does.
   */
  @Override
  public void abort(Executor executor) throws SQLException {
    closed = true;
  }

  /**
   * The timeout is not stored, and getNetworkTimeout always reports 0.
   */
  @Override
  public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException {
  }

  @Override
  public int getNetworkTimeout() throws SQLException {
    return 0;
  }

  @Override
  public <T> T unwrap(Class<T> iface) throws SQLException {
    return DriverErrorHelper.unwrap(this, iface);
  }

  /**
   * True for any class or interface this object is an instance of, such as Connection or
   * ConnectionSetup.
   */
  @Override
  public boolean isWrapperFor(Class<?> iface) throws SQLException {
    return iface.isInstance(this);
  }
}
