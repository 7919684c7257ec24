package ValvaNix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import stubs.CalendarStub;

/**
 * Procedures (OAuth, licences, the metadata cache), system tables, JDBC metadata and parameter
 * metadata through the driver, against the calendar stand-in.
 */
class SystemProceduresTest {
  static final String URL = "jdbc:googlecalendar:OAuthAccessToken=tok";
  static CalendarStub stub;

  static void calendar(String summary) throws Exception {
    HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(stub.baseUrl() + "/calendar/v3/calendars")).header("Authorization", "Bearer tok")
        .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString("{\"summary\":\"" + summary + "\"}")).build(), HttpResponse.BodyHandlers.ofString());
  }

  @BeforeAll
  static void start() throws Exception {
    stub = CalendarStub.start(0, "tok");
    System.setProperty("ApiBaseUrl", stub.baseUrl());
    calendar("Team");
  }

  @AfterAll
  static void stop() {
    System.clearProperty("ApiBaseUrl");
    stub.stop();
  }

  /** Each row as "a|b|..." of the named columns. */
  static List<String> rows(ResultSet rs, String... columns) throws SQLException {
    List<String> rows = new ArrayList<String>();
    while (rs.next()) {
      StringBuilder row = new StringBuilder();
      for (String column : columns) {
        row.append(row.length() == 0 ? "" : "|").append(rs.getString(column));
      }
      rows.add(row.toString());
    }
    return rows;
  }

  static List<String> query(String url, String sql, String... columns) throws SQLException {
    try (Connection connection = DriverManager.getConnection(url); ResultSet rs = connection.createStatement().executeQuery(sql)) {
      return rows(rs, columns);
    }
  }

  static String error(String url, String sql) {
    return assertThrows(SQLException.class, () -> query(url, sql)).getMessage();
  }

  @Test
  void oauthAuthorizationUrl() throws SQLException {
    String url = query(URL + ";OAuthClientId=client-1;CallbackURL=http://localhost:33333/cb", "EXEC GetOAuthAuthorizationURL Scope = 'https://www.googleapis.com/auth/calendar', State = 's 1'", "URL").get(0);
    assertEquals("https://accounts.google.com/o/oauth2/v2/auth?client_id=client-1&redirect_uri=http%3A%2F%2Flocalhost%3A33333%2Fcb&response_type=code"
        + "&scope=https%3A%2F%2Fwww.googleapis.com%2Fauth%2Fcalendar&access_type=offline&prompt=select_account%20consent&state=s%201", url);
    // Given inputs win over the script's defaults and the connection's callback; no scope, no scope parameter.
    url = query(URL + ";CallbackURL=http://a/", "EXECUTE [GoogleCalendar].GetOAuthAuthorizationURL CallbackURL = 'http://b/', Prompt = 'CONSENT', AccessType = 'ONLINE'", "URL").get(0);
    assertEquals("https://accounts.google.com/o/oauth2/v2/auth?redirect_uri=http%3A%2F%2Fb%2F&response_type=code&access_type=online&prompt=consent", url);
    url = query("jdbc:googlecalendar:novalidation:PrivateEndpointNameAuthUrl=https://sso.example.org/auth;Scope=calendar", "EXEC GetOAuthAuthorizationURL", "URL").get(0);
    assertTrue(url.startsWith("https://sso.example.org/auth?response_type=code&scope=calendar&"), url);
    try (Connection connection = DriverManager.getConnection(URL); PreparedStatement statement = connection.prepareStatement("EXEC GetOAuthAuthorizationURL State = ?")) {
      statement.setString(1, "bound");
      assertTrue(rows(statement.executeQuery(), "URL").get(0).endsWith("&state=bound"));
    }
  }

  @Test
  void oauthTokenExchangeAndRefresh() throws SQLException {
    String[] issued = query(URL + ";OAuthClientId=client-1;OAuthClientSecret=secret", "EXEC GetOAuthAccessToken Verifier = 'code-1'", "OAuthAccessToken", "OAuthRefreshToken", "ExpiresIn").get(0).split("\\|");
    assertEquals("3599", issued[2]);
    // The calendar service accepts the access token that the sign-in issued.
    assertEquals(List.of("Team"), query("jdbc:googlecalendar:OAuthAccessToken=" + issued[0], "SELECT Summary FROM Calendars WHERE Summary = 'Team'", "Summary"));
    String[] refreshed = query(URL, "EXEC RefreshOAuthAccessToken OAuthRefreshToken = '" + issued[1] + "'", "OAuthAccessToken", "OAuthRefreshToken").get(0).split("\\|");
    assertNotEquals(issued[0], refreshed[0]);
    assertEquals(issued[1], refreshed[1]);
    assertEquals(List.of(), query("jdbc:googlecalendar:OAuthAccessToken=" + refreshed[0], "SELECT * FROM sys_connect"));
    // A verifier is good once; the endpoint's own message comes back.
    assertTrue(error(URL, "EXEC GetOAuthAccessToken Verifier = 'code-1'").contains("Malformed auth code"));
    assertTrue(error(URL, "EXEC RefreshOAuthAccessToken OAuthRefreshToken = 'rt-none'").contains("expired or revoked"));
    assertTrue(error(URL, "EXEC GetOAuthAccessToken").contains("needs the Verifier"));
  }

  @Test
  void logfileRecordsTheConnectionStatementsAndTokenExchange(@TempDir Path dir) throws Exception {
    Path file = dir.resolve("driver.log");
    String url = URL + ";OAuthClientId=client-1;OAuthClientSecret=s3cr3t;Logfile='" + file + "'";
    query(url, "SELECT Summary FROM Calendars");
    query(url, "EXEC GetOAuthAccessToken Verifier = 'code-log'");
    error(url, "SELECT * FROM NoSuchTable");
    String log = Files.readString(file);
    assertTrue(log.contains("[CONNECTION] Opening a connection with the settings: [logfile, oauthaccesstoken, oauthclientid, oauthclientsecret]"), log);
    assertFalse(log.contains("=tok") || log.contains("s3cr3t"), log);
    assertTrue(log.contains("[QUERY] Executing: SELECT Summary FROM Calendars") && log.contains("[QUERY] Executing: EXEC GetOAuthAccessToken"), log);
    assertTrue(log.contains("[OAUTH] Exchanging the verifier code") && log.contains("[OAUTH] The token endpoint gave an access token"), log);
    assertTrue(log.contains("[QUERY] The statement failed: ") && log.contains("NoSuchTable"), log);
  }

  @Test
  void licencesAreAlwaysRefusedAndExecNeedsNamedInputs() {
    assertTrue(error(URL, "EXEC SYS_ACTIVATELICENSE ProductKey = 'KEY', FileLocation = '/tmp/l'").contains("needs none"));
    assertTrue(error(URL, "EXEC SYS_INSTALLTRIALLICENSE Name = 'n', Email = 'e@x.org', FileLocation = '/tmp/l'").contains("needs none"));
    assertTrue(error(URL, "EXEC GetOAuthAuthorizationURL 'x'").contains("not of the form Name = value"));
    assertTrue(error(URL, "EXEC NoSuchProcedure").contains("NoSuchProcedure was not found"));
  }

  @Test
  void clearMetadataCacheRereadsTheCalendarList() throws Exception {
    try (Connection connection = DriverManager.getConnection(URL)) {
      assertEquals(List.of(), rows(connection.createStatement().executeQuery("SELECT Summary FROM Team"), "Summary"));
      calendar("Later");
      assertThrows(SQLException.class, () -> connection.createStatement().executeQuery("SELECT Summary FROM Later"));
      assertTrue(connection.createStatement().execute("EXEC SYS_CLEARMETADATACACHE"));
      assertEquals(List.of(), rows(connection.createStatement().executeQuery("SELECT Summary FROM Later"), "Summary"));
    }
  }

  @Test
  void systemTables() throws SQLException {
    List<String> tables = query(URL, "SELECT * FROM sys_tables", "TableName", "TableType#", "SchemaName");
    assertTrue(tables.containsAll(List.of("Calendars|TABLE|GoogleCalendar", "Colors|VIEW|GoogleCalendar", "Team|TABLE|GoogleCalendar", "AllCalendars|TABLE|GoogleCalendar",
        "sys_tables|SYSTEM TABLE|GoogleCalendar")), tables.toString());
    assertFalse(tables.toString().contains("Internal") || tables.toString().contains("sys_extensionColumns"), tables.toString());
    // The condition is checked on the rows of a system table.
    assertEquals(List.of("Colors|VIEW"), query(URL, "SELECT * FROM sys_tables WHERE TableName = 'Colors'", "TableName", "TableType#"));
    List<String> calendars = query(URL, "SELECT * FROM sys_tablecolumns WHERE TableName = 'Calendars'", "ColumnName", "IsKey", "SystemDataType", "IsReadOnly");
    assertEquals("Id|true|string|false", calendars.get(0));
    assertTrue(calendars.containsAll(List.of("Kind|false|string|true", "ColorId|false|integer|false", "showHidden|false|string|false")), calendars.toString());
    // An events table has the columns and inputs of EventsInternal.
    List<String> team = query(URL, "SELECT ColumnName, SystemDataType FROM sys_tablecolumns WHERE TableName = 'Team'", "ColumnName", "SystemDataType");
    assertTrue(team.containsAll(List.of("StartDateTime|datetime", "SearchTerms|string")), team.toString());
    assertEquals(List.of("CalendarId|true", "Id|true"), query(URL, "SELECT * FROM sys_indexes WHERE TableName = 'AccessControlRules'", "ColumnName", "IsPrimary"));
    assertEquals(List.of(), query(URL, "SELECT * FROM sys_connect"));
    assertTrue(error("jdbc:googlecalendar:OAuthAccessToken=bad", "SELECT * FROM sys_connect").contains("invalid authentication credentials"));
    assertEquals(List.of("Team"), query(URL, "SELECT Summary FROM sys_data WHERE [Table] = 'Calendars' AND Summary = 'Team'", "Summary"));
    assertTrue(error(URL, "SELECT * FROM sys_data").contains("needs its Table input"));
    try (Connection connection = DriverManager.getConnection(URL); ResultSet rs = connection.createStatement().executeQuery("SELECT * FROM sys_extensionColumns")) {
      assertEquals("NextPageToken", rs.getMetaData().getColumnName(1));
      assertFalse(rs.next());
    }
  }

  @Test
  void jdbcMetadata() throws SQLException {
    try (Connection connection = DriverManager.getConnection(URL)) {
      DatabaseMetaData meta = connection.getMetaData();
      List<String> tables = rows(meta.getTables(null, null, "%", null), "TABLE_NAME", "TABLE_TYPE");
      assertTrue(tables.containsAll(List.of("Calendars|TABLE", "Team|TABLE", "UserSettings|VIEW")), tables.toString());
      assertFalse(tables.toString().contains("Internal") || tables.toString().contains("sys_extensionColumns"), tables.toString());
      assertEquals(List.of("Colors"), rows(meta.getTables("GoogleCalendar", "Google%", "c_lors", new String[] {"VIEW"}), "TABLE_NAME"));
      assertEquals(List.of(), rows(meta.getTables("Other", null, "%", null), "TABLE_NAME"));
      List<String> columns = rows(meta.getColumns(null, null, "Calendars", "%"), "COLUMN_NAME", "DATA_TYPE", "ORDINAL_POSITION");
      assertEquals("Id|12|1", columns.get(0));
      assertTrue(columns.contains("ColorId|4|9") && !columns.toString().contains("showHidden"), columns.toString());
      assertEquals(List.of("StartDateTime|93"), rows(meta.getColumns(null, null, "Team", "StartDateTime"), "COLUMN_NAME", "DATA_TYPE"));
      List<String> procedures = rows(meta.getProcedures(null, null, "%"), "PROCEDURE_NAME");
      assertTrue(procedures.contains("GetOAuthAccessToken") && !procedures.toString().contains("SYS_"), procedures.toString());
      assertEquals(List.of("OAuthRefreshToken|1|1|NO", "OAuthAccessToken|3|1|YES", "OAuthRefreshToken|3|2|YES", "ExpiresIn|3|3|YES"),
          rows(meta.getProcedureColumns(null, null, "RefreshOAuthAccessToken", null), "COLUMN_NAME", "COLUMN_TYPE", "ORDINAL_POSITION", "IS_NULLABLE"));
      assertEquals(List.of("OFFLINE"), rows(meta.getProcedureColumns(null, null, "GetOAuthAuthorizationURL", "AccessType"), "COLUMN_DEF"));
    }
  }

  @Test
  void parameterMetadata() throws Exception {
    try (Connection connection = DriverManager.getConnection(URL);
        PreparedStatement statement = connection.prepareStatement("SELECT Summary FROM Calendars WHERE Id = ? AND Summary <> 'a?''?' AND [b?] = ?")) {
      ParameterMetaData parameters = statement.getParameterMetaData();
      assertTrue(parameters instanceof ParameterMetaDataWrapper && ((ProxyWrapper) parameters).isProxyFor(StatementParameters.class));
      assertEquals(2, parameters.getParameterCount());
      assertEquals(ParameterMetaData.parameterModeIn, parameters.getParameterMode(2));
      // Each call gives the lock back, so another thread gets through.
      assertEquals(2, CompletableFuture.supplyAsync(() -> {
        try {
          return parameters.getParameterCount();
        } catch (SQLException ex) {
          throw new IllegalStateException(ex);
        }
      }).get(5, TimeUnit.SECONDS));
    }
  }
}
