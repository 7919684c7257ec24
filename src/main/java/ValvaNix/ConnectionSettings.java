package ValvaNix;

import java.sql.ResultSet;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The settings of one connection, looked up without regard to letter case, and what the
 * connection keeps: the calendars of its calendar list, and its log. It runs the statements of the
 * connection, the driver's own ones too.
 */
public class ConnectionSettings extends ExecutionContext implements SettingsProvider {
  private final Hashtable<String, Object> settings = new Hashtable<String, Object>();
  private LinkedHashMap<String, String> calendars;
  private final FunctionRegistry functions;
  private LogSink logger;
  private final TempDatabase tempDatabase = new TempDatabase();

  public ConnectionSettings(String name, String connectionString, Map<Object, Object> settings, Map<Object, Object> originalProperties) {
    for (Map.Entry<Object, Object> e : settings.entrySet()) {
      // Keys are lower-cased so lookups ignore case; of two keys differing only in case, one value
      // is lost. Hashtable takes no null value.
      this.settings.put(e.getKey().toString().toLowerCase(), e.getValue());
    }
    functions = new FunctionRegistry(this);
    functions.init();
  }

  /**
   * The functions of the connection's statements.
   */
  public FunctionRegistry getFunctions() {
    return functions;
  }

  /**
   * The connection offers the engine no service of its own, as a parent function resolver.
   */
  @Override
  public Object getService(Class<?> type) {
    return null;
  }

  @Override
  public String getString(SettingKey key, String defaultValue) {
    String value = getProperty(key.name());
    return value == null ? defaultValue : value;
  }

  @Override
  public boolean getBoolean(SettingKey key, boolean defaultValue) {
    return getBooleanSetting(key.name(), defaultValue);
  }

  @Override
  public String[] getStringArray(SettingKey key, String[] defaultValue) {
    String value = getProperty(key.name());
    // " a , b " gives ["a", "b"]; a missing or empty value gives the default.
    return Strings.isEmpty(value) ? defaultValue : value.trim().split("\\s*,\\s*");
  }

  /**
   * The statements parsed here have no subqueries, so no call depends on one's scope.
   */
  @Override
  public DependencyFinder getDependencyFinder() {
    return null;
  }

  /**
   * The setting as text, or null when it is not set.
   */
  public String getProperty(String name) {
    // Lower-cased as on storing, so the name matches in any case.
    Object value = settings.get(name.toLowerCase());
    return value == null ? null : value.toString();
  }

  public void setProperty(String name, String value) {
    settings.put(name.toLowerCase(), value);
  }

  public boolean getBooleanSetting(String name, boolean defaultValue) {
    return Strings.parseBoolean(getProperty(name), defaultValue);
  }

  /**
   * Every setting, by lower-case name.
   */
  public Map<String, Object> getAll() {
    // This is the live table, not a copy: changing it changes the settings.
    return settings;
  }

  /**
   * The calendars of the user's calendar list, summary to id, read once.
   */
  public LinkedHashMap<String, String> getCalendars() throws SqlException {
    // Read once and kept until an update of Calendars or clearMetadataCache drops it.
    if (calendars == null) {
      LinkedHashMap<String, String> read = new LinkedHashMap<String, String>();
      try (ResultSet rs = executeQuery("SELECT Id, Summary FROM Calendars", null)) {
        while (rs.next()) {
          // A summary seen twice keeps the last id, at the first one's place in the order.
          read.put(rs.getString("Summary"), rs.getString("Id"));
        }
      } catch (java.sql.SQLException ex) {
        throw ExceptionUtil.wrap(ex);
      }
      // Set only after every row is read, so a failure leaves calendars null and the next call
      // reads again.
      calendars = read;
    }
    return calendars;
  }

  /**
   * The temp tables that INSERT INTO Name#TEMP fills, kept with the connection.
   */
  public TempDatabase getTempDatabase() {
    return tempDatabase;
  }

  /**
   * Runs an INSERT, UPDATE or DELETE; null for an INSERT into a #TEMP table, whose one row the
   * connection keeps.
   */
  public ScriptRunner executeUpdate(QueryTable query) throws SqlException {
    // Checked first, so a SELECT never reaches the temp tables or the cache.
    if (query.getStatementType() == StatementType.SELECT) {
      throw ErrorFactory.create(ErrorType.SQL, 393220, "A SELECT returns rows; run it as a query.", new Object[0]);
    }
    // Such an insert goes to the temp tables and never reaches the service.
    if (query.getStatementType() == StatementType.INSERT && Strings.endsWith(query.getStatement().getName(), "#temp", true)) {
      tempDatabase.insert(query.getStatement());
      return null;
    }
    // The cache is dropped before the statement runs, so it is dropped even when the statement
    // fails.
    if (query.getStatement().getName().equalsIgnoreCase("Calendars")) {
      // The calendar list changes, and with it the events tables.
      calendars = null;
    }
    return ScriptRunner.executeUpdate(this, query);
  }

  /**
   * Forgets what the connection keeps of the schema, so that it is read again when needed.
   */
  public void clearMetadataCache() {
    calendars = null;
  }

  public String getCatalog() {
    return "GoogleCalendar";
  }

  public String getSchema() {
    return "GoogleCalendar";
  }

  /**
   * The connection's log, at its Verbosity: java.util.logging for a Logfile of the form
   * JAVASYNCLOG://name, else the Logfile's file (none without a Logfile).
   */
  public LogSink getLogger() {
    if (logger == null) {
      String logfile = getProperty("Logfile");
      // Verbosity is 1 when it is not set.
      int verbosity = Strings.parseIntOrDefault(getProperty("Verbosity"), 1);
      // Made once, so later changes to Logfile or Verbosity do not reach it.
      logger = Strings.matches(logfile, "JAVASYNCLOG://", true) ? new JulLogSink(logfile, verbosity, "GoogleCalendar") : new FileLogSink(logfile, verbosity, "GoogleCalendar");
    }
    return logger;
  }

  public ResultSet executeQuery(String sql, List<Object> parameters) throws SqlException {
    return executeQuery(QueryParser.parse(sql, parameters));
  }

  public ResultSet executeQuery(QueryTable query) throws SqlException {
    // An UNKNOWN statement runs as a procedure and returns its rows.
    if (query.getStatementType() == StatementType.UNKNOWN) {
      return ScriptRunner.executeProcedure(this, query);
    }
    if (query.getStatementType() != StatementType.SELECT) {
      throw ErrorFactory.create(ErrorType.SQL, 393220, "Only a SELECT returns rows; run this statement as an update.", new Object[0]);
    }
    return ScriptRunner.execute(this, query);
  }
}
