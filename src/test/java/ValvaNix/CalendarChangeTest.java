/*
 * Runs inserts, updates and deletes on the calendar, event, access rule and attachment tables
 * through the JDBC driver, and checks each change by reading it back. A CalendarStub server is
 * started once for the class, and the ApiBaseUrl system property is set to its base URL. One
 * shared connection makes the changes, while the row and column helpers open a new connection for
 * each query. The setup creates a calendar named Work, and the tests then use each calendar's
 * summary as the name of a table of its events. All tests share the server's data, so calendars
 * added by one test stay for the others.
 */
package ValvaNix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import stubs.CalendarStub;

/**
 * INSERT, UPDATE and DELETE on the calendar tables through the driver, read back with SELECT,
 * against the calendar stand-in.
 */
class CalendarChangeTest {
  /**
   * Shared by every test, started in start and stopped in stop.
   */
  static CalendarStub stub;
  /**
   * Makes the changes; the read-back queries go through the fresh connections opened by row and
   * column.
   */
  static Connection connection;

  @BeforeAll
  static void start() throws Exception {
    stub = CalendarStub.start(0, "tok");
    // Set before the first connection is opened, and cleared in stop once that connection is
    // closed.
    System.setProperty("ApiBaseUrl", stub.baseUrl());
    connection = DriverManager.getConnection("jdbc:googlecalendar:OAuthAccessToken=tok");
    // Creates the Work calendar that insertEvents writes to as a table and finds again with
    // calendarId; mistakesEndInTheDriversError also writes to Work.
    connection.createStatement().executeUpdate("INSERT INTO Calendars (Summary, Description) VALUES ('Work', 'The work calendar')");
  }

  @AfterAll
  static void stop() throws SQLException {
    connection.close();
    System.clearProperty("ApiBaseUrl");
    stub.stop();
  }

  /**
   * Gives the first row of a query as strings by column position, or null when there is no row;
   * rows after the first are ignored, and a SQL NULL becomes a null element.
   */
  static List<String> row(String sql) throws SQLException {
    // Try-with-resources closes both the result set and the connection on every exit, the early
    // null return included.
    try (Connection fresh = DriverManager.getConnection("jdbc:googlecalendar:OAuthAccessToken=tok"); ResultSet rs = fresh.createStatement().executeQuery(sql)) {
      // The array is sized from the metadata before next is called, so it is ready before any row
      // is read.
      String[] values = new String[rs.getMetaData().getColumnCount()];
      if (!rs.next()) {
        return null;
      }
      for (int i = 0; i < values.length; i++) {
        // JDBC columns count from 1, so element i holds column i + 1.
        values[i] = rs.getString(i + 1);
      }
      return Arrays.asList(values);
    }
  }

  /**
   * Runs an INSERT and gives the Id the service gave the new row.
   */
  static String insert(String sql) throws SQLException {
    // The statement is kept so its generated keys can be read once the update has run.
    Statement statement = connection.createStatement();
    // Each insert must report exactly one changed row, or the test fails here.
    assertEquals(1, statement.executeUpdate(sql));
    ResultSet keys = statement.getGeneratedKeys();
    assertTrue(keys.next());
    return keys.getString("Id");
  }

  /**
   * Gives the Id of the first calendar with that summary; when none matches, row gives null and
   * get(0) throws a NullPointerException.
   */
  static String calendarId(String summary) throws SQLException {
    return row("SELECT Id FROM Calendars WHERE Summary = '" + summary + "'").get(0);
  }

  @Test
  void insertEvents() throws SQLException {
    // Start and end carry their own offsets here, so no time zone columns are given;
    // SendNotification is sent but never read back.
    String id = insert("INSERT INTO Work (Summary, Description, Location, StartDateTime, EndDateTime, AttendeesEmails, SendNotification) "
        + "VALUES ('Review', 'Q1', 'Room 2', '2024-04-02T10:00:00+02:00', '2024-04-02T11:00:00+02:00', 'a@x.org,b@x.org', true)");
    // AllDayEvent must read false for an event given by date-times, and the attendee list must
    // come back as the same comma-joined text.
    assertEquals(Arrays.asList("Review", "Q1", "Room 2", "a@x.org,b@x.org", "false"),
        row("SELECT Summary, Description, Location, AttendeesEmails, AllDayEvent FROM Work WHERE Id = '" + id + "'"));
    // Times without an offset are paired with StartDateTimeZone and EndDateTimeZone, as
    // Recurrences needs both zones according to the error case further down.
    String zoned = insert("INSERT INTO Work (Summary, StartDateTime, StartDateTimeZone, EndDateTime, EndDateTimeZone, Recurrences, RemindersUseDefault, ReminderOverrideMethods, ReminderOverrideMinutes) "
        + "VALUES ('Daily', '2024-04-03T09:00:00', 'Europe/Berlin', '2024-04-03T09:15:00', 'Europe/Berlin', 'RRULE:FREQ=DAILY;COUNT=2', false, 'EMAIL,popup', '10,30')");
    // Reminder methods come back in lower case: EMAIL was given and email is expected, while the
    // minutes keep their order, 10 then 30.
    assertEquals(Arrays.asList("Europe/Berlin", "RRULE:FREQ=DAILY;COUNT=2", "email,popup", "10,30"),
        row("SELECT StartDateTimeZone, Recurrences, ReminderOverrideMethods, ReminderOverrideMinutes FROM Work WHERE Id = '" + zoned + "'"));
    // Written through AllCalendars with Work's CalendarId, yet read back from the Work table; an
    // event given only dates must read AllDayEvent as true.
    String allDay = insert("INSERT INTO AllCalendars (CalendarId, Summary, StartDate, EndDate) VALUES ('" + calendarId("Work") + "', 'Trip', '2024-05-01', '2024-05-03')");
    assertEquals(Arrays.asList("Trip", "true", "2024-05-01"), row("SELECT Summary, AllDayEvent, StartDate FROM Work WHERE Id = '" + allDay + "'"));
  }

  @Test
  void insertCalendarRuleAndAttachment() throws SQLException {
    // Creating the Side calendar makes Side usable as a table of its events, as the insert a few
    // lines below shows.
    String calendar = insert("INSERT INTO Calendars (Summary, Timezone) VALUES ('Side', 'Europe/Paris')");
    assertEquals(Arrays.asList("Side", "Europe/Paris"), row("SELECT Summary, Timezone FROM Calendars WHERE Id = '" + calendar + "'"));
    // The rule is found again by its calendar and its scope value rather than by an Id.
    insert("INSERT INTO AccessControlRules (CalendarId, Role, ScopeType, ScopeValue) VALUES ('" + calendar + "', 'reader', 'user', 'c@x.org')");
    assertEquals(Arrays.asList("reader", "user"), row("SELECT Role, ScopeType FROM AccessControlRules WHERE CalendarId = '" + calendar + "' AND ScopeValue = 'c@x.org'"));
    String event = insert("INSERT INTO Side (Summary, StartDate, EndDate) VALUES ('Files', '2024-06-01', '2024-06-02')");
    // These two run through executeUpdate instead of insert, so neither their count nor their keys
    // are checked.
    connection.createStatement().executeUpdate("INSERT INTO EventsAttachments (CalendarId, EventId, FileUrl, Title) VALUES ('" + calendar + "', '" + event + "', 'https://files/a', 'A')");
    connection.createStatement().executeUpdate("INSERT INTO EventsAttachments (CalendarId, EventId, FileUrl) VALUES ('" + calendar + "', '" + event + "', 'https://files/b')");
    // The two file URLs must come back in the order they were added.
    assertEquals(Arrays.asList("https://files/a", "https://files/b"), column("SELECT FileUrl FROM EventsAttachments WHERE CalendarId = '" + calendar + "'"));
    // A title or type that was never given stays empty; it does not become the text "null".
    assertTrue(!column("SELECT MimeType FROM EventsAttachments WHERE CalendarId = '" + calendar + "'").contains("null"));
    // Only the first attachment was given a Title.
    assertEquals("A", column("SELECT Title FROM EventsAttachments WHERE CalendarId = '" + calendar + "'").get(0));
    // One attachment is picked out by calendar, event and file URL together.
    connection.createStatement().executeUpdate("DELETE FROM EventsAttachments WHERE CalendarId = '" + calendar + "' AND EventId = '" + event + "' AND FileUrl = 'https://files/a'");
    assertEquals(Arrays.asList("https://files/b"), column("SELECT FileUrl FROM EventsAttachments WHERE CalendarId = '" + calendar + "'"));
    // With the titled attachment gone, the remaining row's Title is SQL NULL, which getString
    // gives as null.
    assertEquals(Arrays.asList((String) null), column("SELECT Title FROM EventsAttachments WHERE CalendarId = '" + calendar + "'"));
  }

  /**
   * Gives the first column of every row in order, or an empty list when there are none, using a
   * connection opened and closed for this call only.
   */
  static List<String> column(String sql) throws SQLException {
    java.util.ArrayList<String> values = new java.util.ArrayList<String>();
    try (Connection fresh = DriverManager.getConnection("jdbc:googlecalendar:OAuthAccessToken=tok"); ResultSet rs = fresh.createStatement().executeQuery(sql)) {
      while (rs.next()) {
        values.add(rs.getString(1));
      }
    }
    return values;
  }

  @Test
  void updateAndDeleteByKey() throws SQLException {
    // Temp is created here and deleted at the end, so the later lookup by the summary Temp is
    // expected to find nothing.
    String calendar = insert("INSERT INTO Calendars (Summary) VALUES ('Temp')");
    String event = insert("INSERT INTO Temp (Summary, StartDate, EndDate) VALUES ('Draft', '2024-07-01', '2024-07-02')");
    // An update of one event by Id must report one changed row and set both columns.
    assertEquals(1, connection.createStatement().executeUpdate("UPDATE Temp SET Summary = 'Final', Location = 'Hall' WHERE Id = '" + event + "'"));
    assertEquals(Arrays.asList("Final", "Hall"), row("SELECT Summary, Location FROM Temp WHERE Id = '" + event + "'"));
    connection.createStatement().executeUpdate("UPDATE Calendars SET Description = 'Later' WHERE Id = '" + calendar + "'");
    assertEquals(Arrays.asList("Later"), row("SELECT Description FROM Calendars WHERE Id = '" + calendar + "'"));
    String rule = insert("INSERT INTO AccessControlRules (CalendarId, Role, ScopeType, ScopeValue) VALUES ('" + calendar + "', 'reader', 'user', 'd@x.org')");
    // Access rules are picked out by CalendarId and Id together, for updates and deletes alike.
    connection.createStatement().executeUpdate("UPDATE AccessControlRules SET Role = 'writer' WHERE CalendarId = '" + calendar + "' AND Id = '" + rule + "'");
    assertEquals(Arrays.asList("writer"), row("SELECT Role FROM AccessControlRules WHERE CalendarId = '" + calendar + "' AND Id = '" + rule + "'"));
    assertEquals(1, connection.createStatement().executeUpdate("DELETE FROM AccessControlRules WHERE CalendarId = '" + calendar + "' AND Id = '" + rule + "'"));
    // After the added rule is deleted, the new calendar is expected to hold exactly one rule, with
    // the role owner, which this test never inserted.
    assertEquals(Arrays.asList("owner"), column("SELECT Role FROM AccessControlRules WHERE CalendarId = '" + calendar + "'"));
    assertEquals(1, connection.createStatement().executeUpdate("DELETE FROM Temp WHERE Id = '" + event + "'"));
    // With its only event deleted, the Temp table must read back with no rows.
    assertEquals(Arrays.asList(), column("SELECT Id FROM Temp"));
    assertEquals(1, connection.createStatement().executeUpdate("DELETE FROM Calendars WHERE Id = '" + calendar + "'"));
    // Once the calendar is deleted no row matches, so row gives null.
    assertEquals(null, row("SELECT Id FROM Calendars WHERE Summary = 'Temp'"));
  }

  @Test
  void mistakesEndInTheDriversError() {
    // Each case pairs a statement with text its error message must contain: a read-only column, a
    // missing required column, Recurrences with only one time zone, an offset given together with
    // a zone, an unknown Id, and an unknown column.
    String[][] cases = {
      {"INSERT INTO Work (Summary, Kind) VALUES ('x', 'y')", "read-only"},
      {"INSERT INTO AccessControlRules (CalendarId, Role) VALUES ('primary', 'reader')", "required"},
      {"INSERT INTO Work (Summary, StartDateTime, EndDateTime, StartDateTimeZone, Recurrences) VALUES ('x', '2024-04-03T09:00:00', '2024-04-03T10:00:00', 'UTC', 'RRULE:FREQ=DAILY;COUNT=2')", "StartDateTimeZone and EndDateTimeZone"},
      {"INSERT INTO Work (Summary, StartDateTime, StartDateTimeZone, EndDateTime, EndDateTimeZone) VALUES ('x', '2024-04-03T09:00:00Z', 'UTC', '2024-04-03T10:00:00', 'UTC')", "time zone offset"},
      {"UPDATE Work SET Summary = 'x' WHERE Id = 'nope'", "not found"},
      {"INSERT INTO Work (Summary, Flavour, StartDateTime, EndDateTime) VALUES ('x', 'y', '2024-04-03T09:00:00Z', '2024-04-03T10:00:00Z')", "The column Flavour was not found in the table"},
    };
    for (String[] c : cases) {
      // The statement is the failure message, so a case that does not throw names itself.
      SQLException error = assertThrows(SQLException.class, () -> connection.createStatement().executeUpdate(c[0]), c[0]);
      // When the expected text is missing, the actual message is shown.
      assertTrue(error.getMessage().contains(c[1]), error.getMessage());
    }
  }
}
