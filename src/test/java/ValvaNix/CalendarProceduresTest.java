/*
 * Calls the calendar's stored procedures through the JDBC driver and checks the rows they return,
 * against a CalendarStub server started once for the class. Procedures run both as EXECUTE with
 * bound parameters and as EXEC with literal named arguments, and each answers with a result set
 * whose columns, such as Success, EventId or ChannelId, are read by name. The tests share the
 * server and one connection, so calendars one test inserts stay for the others.
 */
package ValvaNix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import stubs.CalendarStub;

/**
 * The calendar's stored procedures through the driver, against the calendar stand-in.
 */
class CalendarProceduresTest {
  static CalendarStub stub;
  static Connection connection;

  @BeforeAll
  static void start() throws Exception {
    stub = CalendarStub.start(0, "tok");
    // Set before the connection is opened, and cleared in stop after it closes.
    System.setProperty("ApiBaseUrl", stub.baseUrl());
    connection = DriverManager.getConnection("jdbc:googlecalendar:OAuthAccessToken=tok");
  }

  @AfterAll
  static void stop() throws SQLException {
    connection.close();
    System.clearProperty("ApiBaseUrl");
    stub.stop();
  }

  /**
   * Runs a query and moves to its first row, failing with the SQL as the message when there is
   * none; callers then read columns of that row.
   */
  static ResultSet exec(String sql) throws SQLException {
    ResultSet rs = connection.createStatement().executeQuery(sql);
    assertTrue(rs.next(), sql);
    return rs;
  }

  @Test
  void quickAddAndMoveEvent() throws SQLException {
    // The two question marks are bound by position, while SendUpdates is written into the text as
    // a literal.
    PreparedStatement quickAdd = connection.prepareStatement("EXECUTE QuickAddEvent CalendarId = ?, Summary = ?, SendUpdates = 'none'");
    quickAdd.setString(1, "primary");
    quickAdd.setString(2, "Lunch with Ana");
    ResultSet added = quickAdd.executeQuery();
    assertTrue(added.next());
    // Success is read as the text true.
    assertEquals("true", added.getString("Success"));
    String id = added.getString("EventId");
    // The event was added to primary and is expected in the table named by the bracketed
    // identifier.
    assertEquals("Lunch with Ana", exec("SELECT Summary FROM [user@example.com] WHERE Id = '" + id + "'").getString(1));
    connection.createStatement().executeUpdate("INSERT INTO Calendars (Summary) VALUES ('Other')");
    String other = exec("SELECT Id FROM Calendars WHERE Summary = 'Other'").getString(1);
    // After MoveEvent, the same event Id must be found in the destination calendar's table.
    assertEquals("true", exec("EXEC MoveEvent CalendarId = 'primary', EventId = '" + id + "', Destination = '" + other + "'").getString("Success"));
    assertEquals("Lunch with Ana", exec("SELECT Summary FROM Other WHERE Id = '" + id + "'").getString(1));
  }

  @Test
  void subscribeToChangesAndStopWatching() throws SQLException {
    // Entries with arguments of their own end in a comma so the channel arguments appended below
    // continue the list; the two without arguments take the channel arguments directly.
    String[] procedures = {"SubscribeToAclChanges CalendarId = 'primary',", "SubscribeToEventChanges CalendarId = 'primary', EventTypes = 'default,focusTime',",
        "SubscribeToCalendarListChanges", "SubscribeToSettingsChanges"};
    for (String procedure : procedures) {
      ResultSet channel = exec("EXEC " + procedure + " ChannelAddress = 'https://hooks.example.org/calendar', ChannelId = 'ch-1', ChannelToken = 'secret'");
      assertEquals("ch-1", channel.getString("ChannelId"));
      assertEquals("secret", channel.getString("ChannelToken"));
      // The resource URI must contain the API path prefix.
      assertTrue(channel.getString("ResourceUri").contains("/calendar/v3/"));
      // The expiration must lie later than the current time.
      assertTrue(channel.getTimestamp("Expiration").getTime() > System.currentTimeMillis());
      String resource = channel.getString("ResourceId");
      // Each subscription is stopped with its own ResourceId before the next one reuses the same
      // ChannelId.
      assertEquals("true", exec("EXEC StopWatchingResources ChannelId = 'ch-1', ResourceId = '" + resource + "'").getString("Success"));
    }
  }

  @Test
  void getAvailability() throws SQLException {
    connection.createStatement().executeUpdate("INSERT INTO Calendars (Summary) VALUES ('Busy')");
    String busy = exec("SELECT Id FROM Calendars WHERE Summary = 'Busy'").getString(1);
    // Enough busy times that the answer is longer than one read of the body.
    for (int day = 1; day <= 150; day++) {
      // Day 1 is 2025-01-02, so the 150 busy hours fall on consecutive days from there on.
      String date = java.time.LocalDate.of(2025, 1, 1).plusDays(day).toString();
      connection.createStatement().executeUpdate("INSERT INTO Busy (Summary, StartDateTime, EndDateTime) VALUES ('b', '" + date + "T09:00:00Z', '" + date + "T10:00:00Z')");
    }
    // EntityIds mixes an unknown id with the new calendar, and every returned row must belong to
    // the new calendar, so the unknown one may add no rows.
    ResultSet rs = connection.createStatement().executeQuery("EXEC GetAvailability TimeMin = '2025-01-01T00:00:00Z', TimeMax = '2026-01-01T00:00:00Z', EntityIds = 'nope, " + busy + "'");
    int count = 0;
    while (rs.next()) {
      assertEquals(busy, rs.getString("EntityId"));
      // Each busy time runs from 09:00 to 10:00, which is 3,600,000 ms.
      assertEquals(3600000, rs.getTimestamp("BusyEndTime").getTime() - rs.getTimestamp("BusyStartTime").getTime());
      count++;
    }
    assertEquals(150, count);
  }

  @Test
  void inputsTheProceduresCheck() {
    // Each case pairs a call with text its error message must contain: bad SendUpdates, EventTypes
    // or ChannelType values, unknown calendars, an unknown channel, and GetAvailability without
    // TimeMax.
    String[][] cases = {
      {"EXEC QuickAddEvent CalendarId = 'primary', Summary = 'x', SendUpdates = 'some'", "all, externalOnly or none"},
      {"EXEC QuickAddEvent CalendarId = 'nope', Summary = 'x'", "Invalid CalendarId"},
      {"EXEC SubscribeToEventChanges CalendarId = 'primary', ChannelAddress = 'https://h.example.org', EventTypes = 'party'", "EventTypes"},
      {"EXEC SubscribeToCalendarListChanges ChannelAddress = 'https://h.example.org', ChannelType = 'email'", "ChannelType"},
      {"EXEC SubscribeToAclChanges CalendarId = 'nope', ChannelAddress = 'https://h.example.org'", "Invalid CalendarId"},
      {"EXEC StopWatchingResources ChannelId = 'none', ResourceId = 'none'", "none"},
      {"EXEC GetAvailability TimeMin = '2025-03-03T08:00:00Z', EntityIds = 'primary'", ""},
    };
    for (String[] c : cases) {
      // executeQuery is used because the procedures answer with rows.
      SQLException error = assertThrows(SQLException.class, () -> connection.createStatement().executeQuery(c[0]), c[0]);
      assertTrue(error.getMessage().contains(c[1]), error.getMessage());
    }
  }
}
