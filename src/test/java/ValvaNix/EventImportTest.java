/*
 * Runs the ImportEvent procedure end to end and checks it from two sides. Each test opens a driver
 * connection whose URL token matches the one given to CalendarStub. It executes EXEC ImportEvent
 * and takes the returned EventId. It then fetches that event over plain HTTP from the stub, so the
 * assertions see what the service stored rather than what the driver reports. The system property
 * set in start() must be in place before any connection is opened, since it points the driver at
 * the stub.
 */
package ValvaNix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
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
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import stubs.CalendarStub;

/**
 * The ImportEvent procedure through the driver, against the calendar stand-in: inputs as JSON text
 * and as #TEMP tables, and the rules and errors of the import.
 */
class EventImportTest {
  /**
   * The token here must equal the one passed to CalendarStub.start, or the stub would refuse the
   * driver's requests.
   */
  static final String URL = "jdbc:googlecalendar:OAuthAccessToken=tok";
  static CalendarStub stub;

  @BeforeAll
  static void start() throws Exception {
    // The stub is started once for the whole class and shared by every test, so events from
    // earlier tests stay stored in it.
    stub = CalendarStub.start(0, "tok");
    // Setting ApiBaseUrl sends the driver's HTTP calls to the stub; it must happen before the
    // first getConnection.
    System.setProperty("ApiBaseUrl", stub.baseUrl());
  }

  @AfterAll
  static void stop() {
    // The property is cleared before the stub stops so later test classes do not reach a closed
    // server.
    System.clearProperty("ApiBaseUrl");
    stub.stop();
  }

  /** Runs EXEC ImportEvent with the primary calendar and the given inputs; gives EventId. */
  static String importEvent(Connection connection, String inputs) throws SQLException {
    // The caller's inputs are appended after a fixed CalendarId, so every call here targets
    // 'primary'. The result must have at least one row whose Success column reads "true", or the
    // assertions fail before EventId is read.
    try (ResultSet rs = connection.createStatement().executeQuery("EXEC ImportEvent CalendarId = 'primary', " + inputs)) {
      assertTrue(rs.next());
      assertEquals("true", rs.getString("Success"));
      return rs.getString("EventId");
    }
  }

  /** The stored event, as the service gives it. */
  static JSONObject event(String id) throws Exception {
    // Reads the event straight from the stub's REST path with the same Bearer token, bypassing the
    // driver entirely.
    HttpResponse<String> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(stub.baseUrl() + "/calendar/v3/calendars/primary/events/" + id))
        .header("Authorization", "Bearer tok").build(), HttpResponse.BodyHandlers.ofString());
    return new JSONObject(response.body());
  }

  static void same(String expected, JSONObject actual) {
    // Comparing the two as maps makes key order irrelevant, unlike the toString comparisons used
    // elsewhere.
    assertEquals(new JSONObject(expected).toMap(), actual.toMap());
  }

  static String error(Connection connection, String inputs) {
    // assertThrows fails the test if the import succeeds; otherwise the SQLException message is
    // returned for the caller to inspect.
    return assertThrows(SQLException.class, () -> importEvent(connection, inputs)).getMessage();
  }

  @Test
  void importWithJsonInputs() throws Exception {
    try (Connection connection = DriverManager.getConnection(URL)) {
      // The inputs mix formats on purpose: EndDateTime uses a space and no seconds, Recurrences
      // ends in empty separators, and ReminderOverrides, Attendees and entry points are JSON text.
      String id = importEvent(connection, "ICalUID = 'uid-1', Summary = 'Launch', Status = 'TENTATIVE', Sequence = 2, GuestsCanModify = true, "
          + "StartDateTime = '2024-06-01T10:00:00', StartDateTimeZone = 'Europe/Berlin', EndDateTime = '2024-06-01 11:00', "
          + "Recurrences = 'RRULE:FREQ=DAILY;COUNT=2||', OrganizeName = 'Ann', OrganizerEmail = 'ann@x.org', "
          + "RemindersUseDefault = false, ReminderOverrides = '[{\"method\":\"popup\",\"minutes\":10}]', "
          + "Attendees = '[{\"email\":\"b@x.org\"}]', ConferenceDataVersion = 1, ConferenceDataConferenceId = 'abc-def', "
          + "ConferenceDataEntryPoints = '[{\"entryPointType\":\"video\",\"uri\":\"https://meet.example.com/abc\"}]'");
      JSONObject e = event(id);
      // The five plain fields are joined with "|" so one assertion checks them all; sequence and
      // guestsCanModify are read with get because they are stored as number and boolean.
      assertEquals("uid-1|Launch|TENTATIVE|2|true", e.getString("iCalUID") + "|" + e.getString("summary") + "|" + e.getString("status") + "|" + e.get("sequence") + "|" + e.get("guestsCanModify"));
      // The start keeps its local time unchanged and carries the given zone separately.
      same("{\"dateTime\":\"2024-06-01T10:00:00\",\"timeZone\":\"Europe/Berlin\"}", e.getJSONObject("start"));
      // Without a time zone the end takes the UTC offset.
      assertEquals("{\"dateTime\":\"2024-06-01T11:00:00+00:00\"}", e.getJSONObject("end").toString());
      // The trailing "||" in the input leaves no empty entries, so the single rule comes back as a
      // one-element array.
      assertEquals("[\"RRULE:FREQ=DAILY;COUNT=2\"]", e.getJSONArray("recurrence").toString());
      same("{\"displayName\":\"Ann\",\"email\":\"ann@x.org\"}", e.getJSONObject("organizer"));
      // The JSON text passed as ReminderOverrides arrives unchanged as the overrides array,
      // because RemindersUseDefault is false.
      assertEquals("[{\"method\":\"popup\",\"minutes\":10}]", e.getJSONObject("reminders").getJSONArray("overrides").toString());
      assertEquals("b@x.org", e.getJSONArray("attendees").getJSONObject(0).getString("email"));
      // Because ConferenceDataVersion is 1, both the conference id and the entry point's uri are
      // kept under conferenceData.
      assertEquals("abc-def|https://meet.example.com/abc", e.getJSONObject("conferenceData").getString("conferenceId") + "|"
          + e.getJSONObject("conferenceData").getJSONArray("entryPoints").getJSONObject(0).getString("uri"));
    }
  }

  @Test
  void importWithTempTables() throws Exception {
    try (Connection connection = DriverManager.getConnection(URL)) {
      // executeUpdate reports one row. The Note column is written here but is not expected in the
      // stored attendee.
      assertEquals(1, connection.createStatement().executeUpdate("INSERT INTO EventAttendees#TEMP (Email, ResponseStatus, Optional, AdditionalGuests, Note) VALUES ('c@x.org', 'accepted', true, 2, 'x')"));
      connection.createStatement().executeUpdate("INSERT INTO EventAttendees#TEMP (Email, DisplayName) VALUES ('d@x.org', 'Dan')");
      // Minute is given as the text '30'; the later check concatenates the value, so it reads "30"
      // whether it is stored as a number or as text.
      connection.createStatement().executeUpdate("INSERT INTO EventReminders#TEMP (Method, Minute) VALUES ('email', '30')");
      // A bracketed table name and bound parameters work the same as a literal INSERT.
      var prepared = connection.prepareStatement("INSERT INTO [ConferenceDataEntryPoints#TEMP] (EntryPointType, URI) VALUES (?, ?)");
      prepared.setString(1, "phone");
      prepared.setString(2, "tel:+1-555-0100");
      assertEquals(1, prepared.executeUpdate());
      // Each list input names a #TEMP table filled earlier on this same connection instead of
      // giving JSON text. StartDate carries a time part.
      String id = importEvent(connection, "ICalUID = 'uid-2', StartDate = '2024-07-01 10:00', EndDate = '2024-07-02', Attendees = 'EventAttendees#TEMP', "
          + "RemindersUseDefault = false, ReminderOverrides = 'EventReminders#TEMP', ConferenceDataVersion = 1, ConferenceDataEntryPoints = 'ConferenceDataEntryPoints#TEMP'");
      JSONObject e = event(id);
      // StartDate '2024-07-01 10:00' is stored as the bare date 2024-07-01, so the time part is
      // dropped for date-only inputs.
      assertEquals("{\"date\":\"2024-07-01\"}|{\"date\":\"2024-07-02\"}", e.getJSONObject("start") + "|" + e.getJSONObject("end"));
      // Values are typed by the table's script; a column the script lacks is left out.
      assertEquals(new JSONArray("[{\"optional\":true,\"additionalGuests\":2,\"responseStatus\":\"accepted\",\"email\":\"c@x.org\"},{\"displayName\":\"Dan\",\"email\":\"d@x.org\"}]").toList(),
          e.getJSONArray("attendees").toList());
      assertEquals("email|30", e.getJSONObject("reminders").getJSONArray("overrides").getJSONObject(0).getString("method") + "|"
          + e.getJSONObject("reminders").getJSONArray("overrides").getJSONObject(0).get("minutes"));
      assertEquals("phone|tel:+1-555-0100", e.getJSONObject("conferenceData").getJSONArray("entryPoints").getJSONObject(0).getString("entryPointType") + "|"
          + e.getJSONObject("conferenceData").getJSONArray("entryPoints").getJSONObject(0).getString("uri"));
    }
  }

  @Test
  void importRules() throws Exception {
    try (Connection connection = DriverManager.getConnection(URL)) {
      // Default reminders leave the overrides out; without ConferenceDataVersion 1 no conference data is sent.
      String id = importEvent(connection, "ICalUID = 'uid-3', StartDate = '2024-08-01', EndDate = '2024-08-02', RemindersUseDefault = true, "
          + "ReminderOverrides = '[{\"method\":\"popup\",\"minutes\":5}]', ConferenceDataConferenceId = 'zzz'");
      JSONObject e = event(id);
      // With RemindersUseDefault true, the reminders object holds only useDefault, even though
      // overrides were supplied.
      assertEquals("{\"useDefault\":true}", e.getJSONObject("reminders").toString());
      // ConferenceDataConferenceId 'zzz' was given but ConferenceDataVersion was not, so
      // conferenceData is missing altogether.
      assertFalse(e.has("conferenceData"));
      // A new conference request has a fresh request id and the solution type.
      String created = importEvent(connection, "ICalUID = 'uid-4', StartDate = '2024-08-01', EndDate = '2024-08-02', ConferenceDataVersion = 1, "
          + "ConferenceDataCreateNewRequest = true, ConferenceDataConferenceSolutionType = 'hangoutsMeet', ConferenceDataConferenceId = 'ignored'");
      JSONObject request = event(created).getJSONObject("conferenceData");
      assertEquals("hangoutsMeet", request.getJSONObject("createRequest").getJSONObject("conferenceSolutionKey").getString("type"));
      // With CreateNewRequest true, the supplied conference id 'ignored' is not sent.
      assertFalse(request.has("conferenceId"));
      // Only the length of the request id is checked, because its value differs on every call.
      assertEquals(36, request.getJSONObject("createRequest").getString("requestId").length());
    }
  }

  @Test
  void importErrors() throws Exception {
    try (Connection connection = DriverManager.getConnection(URL)) {
      // These valid dates make sure each error below comes only from the one extra or missing
      // input.
      String dates = "ICalUID = 'uid-9', StartDate = '2024-08-01', EndDate = '2024-08-02'";
      // Status, Visibility and Transparency are each checked against a fixed set of values before
      // anything is sent.
      assertTrue(error(connection, dates + ", Status = 'maybe'").contains("Invalid value specified for [Status] input"));
      assertTrue(error(connection, dates + ", Visibility = 'secret'").contains("[Visibility]"));
      assertTrue(error(connection, dates + ", Transparency = 'clear'").contains("[Transparency]"));
      // Leaving out either the start or the end fails with a message naming both accepted inputs.
      assertTrue(error(connection, "ICalUID = 'uid-9', EndDate = '2024-08-02'").contains("The StartDate or StartDateTime must be specified."));
      assertTrue(error(connection, "ICalUID = 'uid-9', StartDate = '2024-08-01'").contains("The EndDate or EndDateTime must be specified."));
      // Naming a #TEMP table that holds no rows on this connection is reported by its name.
      assertTrue(error(connection, dates + ", Attendees = 'Guests#TEMP'").contains("The temporary table Guests#TEMP was not found."));
      // The allowed values of a temp table's column come from its script.
      connection.createStatement().executeUpdate("INSERT INTO EventAttendees#TEMP (Email, ResponseStatus) VALUES ('e@x.org', 'maybe')");
      // The message names the column and the table and lists every value the script allows.
      assertTrue(error(connection, dates + ", Attendees = 'EventAttendees#TEMP'")
          .contains("Invalid value specified for column [ResponseStatus] in table [EventAttendees#TEMP]. Allowed values are: needsAction,declined,tentative,accepted"));
      // executeQuery is called directly here because importEvent always uses the 'primary'
      // calendar; the stub does not know this calendar id.
      String unknown = assertThrows(SQLException.class, () -> connection.createStatement().executeQuery("EXEC ImportEvent CalendarId = 'nobody@x.org', " + dates)).getMessage();
      assertTrue(unknown.contains("Invalid CalendarId"), unknown);
    }
  }
}
