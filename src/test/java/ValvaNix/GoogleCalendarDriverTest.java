/*
 * Checks the JDBC driver's handling of URLs and properties through DriverManager. It covers which
 * URL prefixes are accepted, how property names from the URL and from Properties are normalised
 * and validated into ConnectionSettings, how quoted values are parsed, and what getPropertyInfo
 * reports. Tests reach the settings by unwrapping the connection to GoogleCalendarConnection.
 */
package ValvaNix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Arrays;
import java.util.Properties;
import org.junit.jupiter.api.Test;

class GoogleCalendarDriverTest {
  /**
   * unwrap exposes the driver's own connection type, whose settings hold the resolved property
   * values.
   */
  private static ConnectionSettings settingsOf(Connection connection) throws SQLException {
    return connection.unwrap(GoogleCalendarConnection.class).getSettings();
  }

  @Test
  void acceptsEachPrefixInAnyCaseAndHonoursThePrefixOnlySetting() throws SQLException {
    Driver driver = DriverManager.getDriver("jdbc:googlecalendar:");
    // The prefix matches in any letter case, with or without the cdata segment.
    assertTrue(driver.acceptsURL("JDBC:GoogleCalendar:OAuthAccessToken=x"));
    assertTrue(driver.acceptsURL("jdbc:CDATA:googlecalendar:"));
    assertFalse(driver.acceptsURL("jdbc:othercalendar:"));
    // Empty and null URLs are refused without throwing.
    assertFalse(driver.acceptsURL(""));
    assertFalse(driver.acceptsURL(null));
    // With this system property set, only the cdata prefix is accepted. The finally block clears
    // it so other tests see the default.
    System.setProperty("cdata.jdbc.useCDataPrefixOnly", "true");
    try {
      assertFalse(driver.acceptsURL("jdbc:googlecalendar:"));
      assertTrue(driver.acceptsURL("jdbc:cdata:googlecalendar:"));
    } finally {
      System.clearProperty("cdata.jdbc.useCDataPrefixOnly");
    }
  }

  @Test
  void connectTakesValuesFromTheUrlAndFromProperties() throws SQLException {
    Properties info = new Properties();
    // "OAuth Access_Token" resolves to OAuthAccessToken and "Show Deleted" to ShowDeleted, so
    // spaces and underscores in names are ignored. The quotes around 'ALL' are removed.
    info.setProperty("OAuth Access_Token", "token-1");
    try (Connection connection = DriverManager.getConnection("jdbc:googlecalendar:EventsScope='ALL';Show Deleted=true", info)) {
      ConnectionSettings settings = settingsOf(connection);
      assertEquals("token-1", settings.getProperty("OAuthAccessToken"));
      assertEquals("ALL", settings.getProperty("EventsScope"));
      assertEquals("true", settings.getProperty("ShowDeleted"));
      // AuthScheme is not supplied anywhere here but reads OAuth.
      assertEquals("OAuth", settings.getProperty("AuthScheme"));
      assertNull(settings.getProperty("DriverConfigOnly"));
      assertEquals("GoogleCalendar", connection.getMetaData().getDatabaseProductName());
    }
  }

  @Test
  void connectRefusesAnUnknownPropertyUnlessValidationIsOff() throws SQLException {
    SQLException fromUrl = assertThrows(SQLException.class, () -> DriverManager.getConnection("jdbc:googlecalendar:NoSuchProperty=1"));
    // The message carries the unknown name in lower case.
    assertTrue(fromUrl.getMessage().contains("nosuchproperty"), fromUrl.getMessage());
    Properties info = new Properties();
    info.setProperty("Colour", "red");
    SQLException fromInfo = assertThrows(SQLException.class, () -> DriverManager.getConnection("jdbc:googlecalendar:", info));
    assertTrue(fromInfo.getMessage().contains("colour"), fromInfo.getMessage());
    // The novalidation segment lets an unknown name through and keeps its value as given.
    try (Connection connection = DriverManager.getConnection("jdbc:googlecalendar:novalidation:NoSuchProperty=1")) {
      assertEquals("1", settingsOf(connection).getProperty("NoSuchProperty"));
    }
    // The config segment sets DriverConfigOnly to "true" alongside the other values.
    try (Connection connection = DriverManager.getConnection("jdbc:cdata:googlecalendar:config:Timeout=5")) {
      assertEquals("true", settingsOf(connection).getProperty("DriverConfigOnly"));
      assertEquals("5", settingsOf(connection).getProperty("Timeout"));
    }
  }

  @Test
  void connectionStringQuotesAndMistakes() throws SqlException {
    // Inside single quotes a ";" is kept, and a doubled '' becomes one quote, giving a;b='c'.
    assertEquals("a;b='c'", ConfigParser.parse("Other='a;b=''c''';x=1").get("Other"));
    // An unclosed quote and a name without "=" both fail to parse.
    assertThrows(SqlException.class, () -> ConfigParser.parse("Other='open"));
    assertThrows(SqlException.class, () -> ConfigParser.parse("Timeout"));
  }

  @Test
  void propertyInfoShowsValuesDefaultsAndChoices() throws SQLException {
    // Values come from the URL; properties not in the URL report their defaults.
    DriverPropertyInfo[] infos = DriverManager.getDriver("jdbc:googlecalendar:").getPropertyInfo("jdbc:googlecalendar:OAuthClientId=abc", new Properties());
    DriverPropertyInfo clientId = find(infos, "OAuthClientId");
    assertEquals("abc", clientId.value);
    DriverPropertyInfo scope = find(infos, "EventsScope");
    assertEquals("UNIQUE", scope.value);
    assertEquals(Arrays.asList("UNIQUE", "SINGLE", "ALL"), Arrays.asList(scope.choices));
    assertTrue(find(infos, "OAuthAccessToken").required);
    // A property without a fixed set of choices reports null rather than an empty array.
    assertNull(find(infos, "ShowDeleted").choices);
  }

  @Test
  void parentLoggerIsRefusedAsDeclared() throws SQLException {
    assertThrows(SQLFeatureNotSupportedException.class, () -> DriverManager.getDriver("jdbc:googlecalendar:").getParentLogger());
  }

  private static DriverPropertyInfo find(DriverPropertyInfo[] infos, String name) {
    // orElseThrow makes the test fail if the driver does not list the named property.
    return Arrays.stream(infos).filter(i -> i.name.equals(name)).findFirst().orElseThrow();
  }
}
