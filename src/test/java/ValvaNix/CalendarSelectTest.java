/*
 * Seeds a CalendarStub over HTTP with two calendars and their events, then checks what SELECT
 * statements sent through the googlecalendar JDBC driver return. seed runs once before all tests
 * and sets ApiBaseUrl to the stub's address before any query runs. The tests only read, so they
 * share the ids kept in the static fields. column opens a fresh connection for each query and
 * keeps the first column of each row in the order the driver returns it, which the list
 * comparisons depend on.
 */
package ValvaNix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import stubs.CalendarStub;

/**
 * SELECT from the calendar tables through the driver, against the calendar stand-in.
 */
class CalendarSelectTest {
  /**
   * Created once in seed with the token "tok", the same token every request header and JDBC URL in
   * this class carries.
   */
  static CalendarStub stub;
  /**
   * Id of the Team calendar: four live events (Standup, Holiday, Focus, Weekly) and one deleted
   * event.
   */
  static String team;
  /**
   * Id of Standup, the only Team event with a location, attendees and attachments.
   */
  static String standup;
  /**
   * Id of the Bulk calendar, which holds 261 events: B0 to B259, then Late.
   */
  static String bulk;

  /**
   * An empty response body yields null, so callers that chain getString must only use paths that
   * answer with a body.
   */
  static JSONObject post(String path, String json) throws Exception {
    HttpRequest request = HttpRequest.newBuilder(URI.create(stub.baseUrl() + "/calendar/v3" + path)).header("Authorization", "Bearer tok")
        .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(json)).build();
    String body = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body();
    return body.isEmpty() ? null : new JSONObject(body);
  }

  /**
   * Every event is created with supportsAttachments=true, so the attachment lists in the Standup
   * and Late bodies are sent along with the rest of the event.
   */
  static String event(String calendar, String json) throws Exception {
    return post("/calendars/" + calendar + "/events?supportsAttachments=true", json).getString("id");
  }

  @BeforeAll
  static void seed() throws Exception {
    stub = CalendarStub.start(0, "tok");
    // Set before any JDBC query runs; stop clears it again.
    System.setProperty("ApiBaseUrl", stub.baseUrl());
    team = post("/calendars", "{\"summary\":\"Team\"}").getString("id");
    // Standup runs 09:00 to 09:30 UTC on 2024-01-10 and has two attendees and two attachments, in
    // that order. Later assertions rely on both orders.
    standup = event(team, "{\"summary\":\"Standup\",\"location\":\"Room 1\",\"start\":{\"dateTime\":\"2024-01-10T09:00:00Z\"},\"end\":{\"dateTime\":\"2024-01-10T09:30:00Z\"},"
        + "\"attendees\":[{\"email\":\"a@x.org\"},{\"email\":\"b@x.org\"}],\"attachments\":[{\"fileUrl\":\"https://files/1\",\"title\":\"Agenda\"},{\"fileUrl\":\"https://files/2\",\"title\":\"Notes\"}]}");
    // A date-only start makes Holiday the all-day event; its end date is the following day.
    event(team, "{\"summary\":\"Holiday\",\"start\":{\"date\":\"2024-01-15\"},\"end\":{\"date\":\"2024-01-16\"}}");
    event(team, "{\"summary\":\"Focus\",\"eventType\":\"focusTime\",\"start\":{\"dateTime\":\"2024-01-12T13:00:00Z\"},\"end\":{\"dateTime\":\"2024-01-12T15:00:00Z\"}}");
    // COUNT=3 with a weekly rule gives instances on Jan 8, 15 and 22. By default it is one row;
    // with EventsScope=SINGLE it is three rows.
    event(team, "{\"summary\":\"Weekly\",\"recurrence\":[\"RRULE:FREQ=WEEKLY;COUNT=3\"],\"start\":{\"dateTime\":\"2024-01-08T10:00:00Z\",\"timeZone\":\"UTC\"},"
        + "\"end\":{\"dateTime\":\"2024-01-08T11:00:00Z\",\"timeZone\":\"UTC\"}}");
    // Created and then deleted, so it shows up only under ShowDeleted=true, where its Status is
    // cancelled.
    String gone = event(team, "{\"summary\":\"Gone\",\"start\":{\"dateTime\":\"2024-01-11T09:00:00Z\"},\"end\":{\"dateTime\":\"2024-01-11T10:00:00Z\"}}");
    // Sent with a raw client because post only issues POST requests.
    HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(stub.baseUrl() + "/calendar/v3/calendars/" + team + "/events/" + gone))
        .header("Authorization", "Bearer tok").DELETE().build(), HttpResponse.BodyHandlers.ofString());
    bulk = post("/calendars", "{\"summary\":\"Bulk\"}").getString("id");
    // All 260 events start at the same time, so the order checks in limitAndPages rest on creation
    // order alone.
    for (int i = 0; i < 260; i++) {
      event(bulk, "{\"summary\":\"B" + i + "\",\"start\":{\"dateTime\":\"2024-02-01T09:00:00Z\"},\"end\":{\"dateTime\":\"2024-02-01T10:00:00Z\"}}");
    }
    event(bulk, "{\"summary\":\"Late\",\"start\":{\"date\":\"2024-03-01\"},\"end\":{\"date\":\"2024-03-02\"},\"attachments\":[{\"fileUrl\":\"https://files/3\",\"title\":\"Late\"}]}");
  }

  @AfterAll
  static void stop() {
    System.clearProperty("ApiBaseUrl");
    stub.stop();
  }

  /**
   * try-with-resources closes the connection and the result set even when the query throws. A
   * failure therefore reaches assertThrows as the driver's SQLException.
   */
  static List<String> column(String url, String sql) throws SQLException {
    List<String> values = new ArrayList<String>();
    try (Connection connection = DriverManager.getConnection(url); ResultSet rs = connection.createStatement().executeQuery(sql)) {
      while (rs.next()) {
        values.add(rs.getString(1));
      }
    }
    return values;
  }

  /**
   * The default URL carries only the token. Options such as EventsScope or ShowDeleted need the
   * two-argument form.
   */
  static List<String> column(String sql) throws SQLException {
    return column("jdbc:googlecalendar:OAuthAccessToken=tok", sql);
  }

  @Test
  void calendarsTable() throws SQLException {
    // Passes only if Id is the first column of SELECT * on Calendars, since column reads column 1.
    assertTrue(column("SELECT * FROM Calendars").contains(team));
    assertTrue(column("SELECT Summary FROM Calendars").containsAll(Arrays.asList("Team", "Bulk")));
    // Only Summary is collected, and the Id filter narrows the result to one row.
    assertEquals(Arrays.asList("Team"), column("SELECT Summary, Id FROM Calendars WHERE Id = '" + team + "'"));
  }

  @Test
  void eventsTableOfEachCalendarAndAllCalendars() throws SQLException {
    // Creation order. The deleted Gone event is absent because ShowDeleted is not set.
    List<String> team = Arrays.asList("Standup", "Holiday", "Focus", "Weekly");
    assertEquals(team, column("SELECT Summary FROM Team"));
    // Filtering AllCalendars by CalendarId gives the same rows as the table named after the
    // calendar's summary.
    assertEquals(team, column("SELECT Summary FROM AllCalendars WHERE CalendarId = '" + CalendarSelectTest.team + "'"));
    try (Connection connection = DriverManager.getConnection("jdbc:googlecalendar:OAuthAccessToken=tok");
        ResultSet rs = connection.createStatement().executeQuery("SELECT * FROM Team WHERE Id = '" + standup + "'")) {
      assertTrue(rs.next());
      // The attendee emails are joined with a comma, in the order they were given.
      assertEquals("a@x.org,b@x.org", rs.getString("AttendeesEmails"));
      assertEquals(CalendarSelectTest.team, rs.getString("CalendarId"));
      // Both sides are compared as Instant, so the JVM's default time zone does not affect the
      // check.
      assertEquals(java.time.Instant.parse("2024-01-10T09:00:00Z"), rs.getTimestamp("StartDateTime").toInstant());
      assertEquals(false, rs.getBoolean("AllDayEvent"));
    }
    try (Connection connection = DriverManager.getConnection("jdbc:googlecalendar:OAuthAccessToken=tok");
        java.sql.PreparedStatement statement = connection.prepareStatement("SELECT Summary AS Title FROM [Team] WHERE Id = ?")) {
      statement.setString(1, standup);
      ResultSet rs = statement.executeQuery();
      assertEquals("Title", rs.getMetaData().getColumnLabel(1));
      assertTrue(rs.next());
      assertEquals("Standup", rs.getString("Title"));
      // Calling next again after the end still returns false.
      assertTrue(!rs.next() && !rs.next());
    }
    try (Connection connection = DriverManager.getConnection("jdbc:googlecalendar:OAuthAccessToken=tok");
        ResultSet rs = connection.createStatement().executeQuery("SELECT AllDayEvent, StartDate, StartDateTime FROM Team WHERE Summary = 'Holiday'")) {
      assertTrue(rs.next());
      assertTrue(rs.getBoolean(1));
      assertEquals("2024-01-15", rs.getString(2));
      assertEquals(java.time.Instant.parse("2024-01-15T00:00:00Z"), rs.getTimestamp(3).toInstant());
    }
  }

  @Test
  void filtersThatTheRequestCarries() throws SQLException {
    // Trace: Standup starts Jan 10 and Weekly's series starts Jan 8, so both pass. Focus (Jan 12)
    // and Holiday (Jan 15) do not.
    assertEquals(Arrays.asList("Standup", "Weekly"), column("SELECT Summary FROM Team WHERE StartDateTime <= '2024-01-11T00:00:00Z'"));
    // Weekly passes through its last instance, which ends Jan 22. Holiday ends Jan 16. Standup
    // (Jan 10) and Focus (Jan 12) end too early.
    assertEquals(Arrays.asList("Holiday", "Weekly"), column("SELECT Summary FROM Team WHERE EndDateTime >= '2024-01-14T00:00:00Z'"));
    assertEquals(Arrays.asList("Focus"), column("SELECT Summary FROM Team WHERE EventType = 'focusTime'"));
    // Events created without an eventType count as 'default', so all four match.
    assertEquals(Arrays.asList("Standup", "Holiday", "Focus", "Weekly"), column("SELECT Summary FROM Team WHERE EventType IN ('focusTime', 'default')"));
    // 'room' matches Standup's location "Room 1", so the search ignores case.
    assertEquals(Arrays.asList("Standup"), column("SELECT Summary FROM Team WHERE SearchTerms = 'room'"));
    assertEquals(Arrays.asList("Standup"), column("SELECT Summary FROM Team WHERE Id = '" + standup + "'"));
    // A bound in the far future gives an empty list, not an error.
    assertEquals(Arrays.asList(), column("SELECT Summary FROM Team WHERE Updated >= '2999-01-01T00:00:00Z'"));
  }

  @Test
  void filtersLeftToEachRow() throws SQLException {
    assertEquals(Arrays.asList("Standup"), column("SELECT Summary FROM Team WHERE Location = 'Room 1'"));
    // Weekly is left out because its series starts Jan 8, even though its later instances fall
    // after Jan 11.
    assertEquals(Arrays.asList("Holiday", "Focus"), column("SELECT Summary FROM Team WHERE StartDateTime >= '2024-01-11T00:00:00Z'"));
    // 'fo%' matches "Focus", so LIKE ignores case here.
    assertEquals(Arrays.asList("Standup", "Focus"), column("SELECT Summary FROM Team WHERE Location = 'Room 1' OR Summary LIKE 'fo%'"));
    assertEquals(Arrays.asList("Holiday", "Focus", "Weekly"), column("SELECT Summary FROM Team WHERE NOT Summary = 'Standup'"));
    assertEquals(Arrays.asList("Standup"), column("SELECT Summary FROM Team WHERE Location IN ('Room 1', 'HQ') AND Summary <> 'Focus'"));
    // The subquery resolves to Standup's summary; OR adds Focus.
    assertEquals(Arrays.asList("Standup", "Focus"), column("SELECT Summary FROM Team WHERE Summary IN (SELECT Summary FROM Team WHERE Location = 'Room 1') OR Summary = 'Focus'"));
  }

  @Test
  void limitAndPages() throws SQLException {
    // The 260 B events plus Late.
    assertEquals(261, column("SELECT Id FROM Bulk").size());
    assertEquals(Arrays.asList("B0", "B1", "B2"), column("SELECT Summary FROM Bulk LIMIT 3"));
    // 'B25_' needs exactly one more character, so it matches B250 to B259. OFFSET 5 skips B250 to
    // B254, and LIMIT 2 keeps B255 and B256.
    assertEquals(Arrays.asList("B255", "B256"), column("SELECT Summary FROM Bulk WHERE Summary LIKE 'B25_' LIMIT 2 OFFSET 5"));
  }

  @Test
  void eventsScopeAndShowDeleted() throws SQLException {
    assertEquals(Arrays.asList("Weekly"), column("SELECT Summary FROM Team WHERE Summary = 'Weekly'"));
    // Under EventsScope=SINGLE, Weekly expands into its three instances, each carrying a non-empty
    // RecurringEventId.
    List<String> single = column("jdbc:googlecalendar:OAuthAccessToken=tok;EventsScope=SINGLE", "SELECT RecurringEventId FROM Team WHERE Summary = 'Weekly'");
    assertEquals(3, single.size());
    assertTrue(single.stream().allMatch(id -> id != null && !id.isEmpty()));
    // Only ShowDeleted=true brings back the deleted Gone event with status cancelled; the default
    // URL hides it.
    assertTrue(column("jdbc:googlecalendar:OAuthAccessToken=tok;ShowDeleted=true", "SELECT Status FROM Team").contains("cancelled"));
    assertTrue(!column("SELECT Status FROM Team").contains("cancelled"));
  }

  @Test
  void otherTables() throws SQLException {
    // The creator of a new calendar holds its only rule, with role owner.
    assertEquals(Arrays.asList("owner"), column("SELECT Role FROM AccessControlRules WHERE CalendarId = '" + team + "'"));
    assertTrue(column("SELECT Id FROM UserSettings").contains("timezone"));
    List<String> colors = column("SELECT EntityType FROM Colors");
    assertTrue(colors.contains("calendar") && colors.contains("event"));
    // Standup's two attachments come back in the order they were created.
    assertEquals(Arrays.asList("Agenda", "Notes"), column("SELECT Title FROM EventsAttachments WHERE CalendarId = '" + team + "'"));
    // The first page of Bulk has no attachment, the second has one.
    assertEquals(Arrays.asList("Late"), column("SELECT Title FROM EventsAttachments WHERE CalendarId = '" + bulk + "'"));
  }

  @Test
  void mistakesEndInTheDriversError() {
    // A URL with no token fails, and the message names the missing OAuth access token.
    SQLException noToken = assertThrows(SQLException.class, () -> column("jdbc:googlecalendar:", "SELECT * FROM Calendars"));
    assertTrue(noToken.getMessage().contains("OAuth access token"), noToken.getMessage());
    SQLException table = assertThrows(SQLException.class, () -> column("SELECT * FROM NoSuchTable"));
    assertTrue(table.getMessage().contains("NoSuchTable"), table.getMessage());
    // An unknown CalendarId fails with a "not found" message instead of returning an empty result.
    SQLException calendar = assertThrows(SQLException.class, () -> column("SELECT * FROM AllCalendars WHERE CalendarId = 'nope'"));
    assertTrue(calendar.getMessage().contains("not found"), calendar.getMessage());
  }
}
