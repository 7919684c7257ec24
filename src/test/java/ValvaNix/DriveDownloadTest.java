/*
 * Runs the DownloadAttachments procedure through the JDBC driver against a CalendarStub, whose
 * file storage is filled by posting to its /drive/v3/files endpoint. start launches the stub and
 * points the driver at it through the ApiBaseUrl system property. It then opens one connection
 * that every test shares and uploads a text file and a Workspace document, whose ids land in text
 * and doc; stop closes and clears these. Tests add rows with insert, call the procedure with exec,
 * and take failure messages with error.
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
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import stubs.CalendarStub;

/**
 * The procedure DownloadAttachments through the driver, against the stand-in's file storage.
 */
class DriveDownloadTest {
  static CalendarStub stub;
  static Connection connection;
  /**
   * Ids returned by upload in start; the tests read them, so start must run before any of them.
   */
  static String text;
  static String doc;

  /** Puts a file into the stand-in's storage and gives its id. */
  static String upload(String name, String mimeType, String content) throws Exception {
    // The content goes as Base64 of its UTF-8 bytes, inside a JSON body next to name and mimeType.
    String body = new JSONObject().put("name", name).put("mimeType", mimeType)
        .put("content", Base64.getEncoder().encodeToString(content.getBytes(StandardCharsets.UTF_8))).toString();
    // The bearer token is the same "tok" given to CalendarStub.start and to the connection URL.
    HttpResponse<String> answer = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(stub.baseUrl() + "/drive/v3/files"))
        .header("Authorization", "Bearer tok").header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(body)).build(),
        HttpResponse.BodyHandlers.ofString());
    // JSONObject.getString throws if the answer has no "id", which fails start and with it every
    // test.
    return new JSONObject(answer.body()).getString("id");
  }

  @BeforeAll
  static void start() throws Exception {
    stub = CalendarStub.start(0, "tok");
    // Set before the connection opens; the driver sends its requests to the address in this
    // property.
    System.setProperty("ApiBaseUrl", stub.baseUrl());
    connection = DriverManager.getConnection("jdbc:googlecalendar:OAuthAccessToken=tok");
    // Both files are uploaded once here and serve every test; the document's Workspace mime type
    // is what makes the procedure export it instead of copying it.
    text = upload("notes.txt", "text/plain", "hello");
    doc = upload("Plan", "application/vnd.google-apps.document", "plan");
  }

  @AfterAll
  static void stop() throws SQLException {
    connection.close();
    System.clearProperty("ApiBaseUrl");
    stub.stop();
  }

  /**
   * Runs an INSERT and gives the generated "Id" key; the assertion fails the test when no key row
   * comes back.
   */
  static String insert(String sql) throws SQLException {
    Statement statement = connection.createStatement();
    statement.executeUpdate(sql);
    ResultSet keys = statement.getGeneratedKeys();
    assertTrue(keys.next());
    return keys.getString("Id");
  }

  /** The rows of a procedure as "FileData|Success". */
  static List<String> exec(String sql) throws SQLException {
    // A null column prints as "null" through string concatenation, so a run that writes to disk
    // reads "null|true".
    List<String> rows = new ArrayList<String>();
    try (ResultSet rs = connection.createStatement().executeQuery(sql)) {
      while (rs.next()) {
        rows.add(rs.getString("FileData") + "|" + rs.getString("Success"));
      }
    }
    return rows;
  }

  /**
   * Returns the message of the SQLException that exec must throw; assertThrows fails the test if
   * the call succeeds.
   */
  static String error(String sql) {
    return assertThrows(SQLException.class, () -> exec(sql)).getMessage();
  }

  @Test
  void attachmentsOfAnEventToAFolder(@TempDir Path dir) throws Exception {
    // The calendar's Summary, 'Files', is the table name the event is inserted through on the next
    // line.
    String calendar = insert("INSERT INTO Calendars (Summary) VALUES ('Files')");
    String event = insert("INSERT INTO Files (Summary, StartDate, EndDate) VALUES ('Review', '2024-06-01', '2024-06-02')");
    // The string stops inside the FileUrl literal, so each use appends a file id and closes the
    // quote; dropping ", Title" leaves three columns, so the first two rows take the file's own
    // name as title.
    String into = "INSERT INTO EventsAttachments (CalendarId, EventId, FileUrl, Title) VALUES ('" + calendar + "', '" + event + "', 'https://drive.google.com/open?id=";
    // The title of a file's attachment is the file's name, unless one is given.
    connection.createStatement().executeUpdate(into.replace(", Title", "") + text + "')");
    connection.createStatement().executeUpdate(into.replace(", Title", "") + doc + "')");
    // The third attachment points at the same text file but gives a title that climbs out of the
    // target folder.
    connection.createStatement().executeUpdate(into + text + "', '../escape.txt')");
    Path folder = dir.resolve("out");
    // The LocalFile value ends in '/', naming a folder the test has not created; with files
    // written to disk the single result row has no FileData, hence "null|true".
    assertEquals(List.of("null|true"), exec("EXEC DownloadAttachments CalendarId = '" + calendar + "', EventId = '" + event + "', LocalFile = '" + folder + "/'"));
    assertEquals("hello", Files.readString(folder.resolve("notes.txt")));
    // A Google Workspace file is exported in its default format, whose extension it gets.
    assertEquals("plan", Files.readString(folder.resolve("Plan.docx")));
    // A title that leads out of the folder is not written.
    assertFalse(Files.exists(dir.resolve("escape.txt")));
  }

  @Test
  void oneFileByIdToFileDataOrExported(@TempDir Path dir) throws Exception {
    // Without LocalFile the content comes back in FileData, Base64 by default, so "hello" returns
    // as its Base64 text; Encoding 'NONE' gives the text unchanged.
    assertEquals(List.of(Base64.getEncoder().encodeToString("hello".getBytes(StandardCharsets.UTF_8)) + "|true"), exec("EXEC DownloadAttachments FileId = '" + text + "'"));
    assertEquals(List.of("hello|true"), exec("EXEC DownloadAttachments FileId = '" + text + "', Encoding = 'NONE'"));
    // FileFormat picks the document's export type, and the LocalFile given without an extension is
    // written as plan.pdf.
    assertEquals(List.of("null|true"), exec("EXEC DownloadAttachments FileId = '" + doc + "', FileFormat = 'application/pdf', LocalFile = '" + dir.resolve("plan") + "'"));
    assertEquals("plan", Files.readString(dir.resolve("plan.pdf")));
  }

  @Test
  void errors(@TempDir Path dir) throws Exception {
    // Without a FileId, CalendarId, EventId and LocalFile are all needed.
    assertTrue(error("EXEC DownloadAttachments CalendarId = 'c', EventId = 'e'").contains("At least FileId"));
    // An Encoding value the procedure doesn't accept is named in the message as [Encoding].
    assertTrue(error("EXEC DownloadAttachments FileId = '" + text + "', Encoding = 'HEX'").contains("[Encoding]"));
    assertTrue(error("EXEC DownloadAttachments FileId = 'none'").contains("File not found"));
    // A file that is there already is written over only with Overwrite.
    String local = "', LocalFile = '" + dir.resolve("n.txt") + "'";
    // local begins by closing the FileId literal; this first run creates n.txt for the two calls
    // after it.
    exec("EXEC DownloadAttachments FileId = '" + text + local);
    assertTrue(error("EXEC DownloadAttachments FileId = '" + text + local).contains("exists already"));
    assertEquals(List.of("null|true"), exec("EXEC DownloadAttachments Overwrite = 'true', FileId = '" + text + local));
  }
}
