/*
 * Checks three I/O helpers against in-memory streams and a JUnit temporary directory.
 * FileStreamWriter is written either to a given OutputStream or to a file path, and it reports
 * progress to a ComponentOwner only after that is switched on through config.
 * DualSourceInputStream reads from one of two streams picked by an index, and it closes the
 * underlying source only when it owns it. FileEntry opens files and directories by mode bits and
 * returns numeric codes. Reads and writes go to explicit positions, and directory listings can be
 * filtered.
 */
package ValvaNix;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FilesAndStreamsTest {
  @TempDir
  Path dir;

  /**
   * US-ASCII keeps exactly one byte per character, so the offsets and counts below match the
   * characters.
   */
  static byte[] ascii(String s) {
    return s.getBytes(StandardCharsets.US_ASCII);
  }

  @Test
  void streamWriterSendsBytesToStreamFileAndProgressEventsAsSet() throws IOException {
    List<String> events = new ArrayList<>();
    // The owner records each progress callback as text made from the first count bytes it
    // receives.
    ComponentOwner owner = (bytes, count) -> events.add(new String(bytes, 0, count, StandardCharsets.US_ASCII));
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    FileStreamWriter writer = new FileStreamWriter(owner, out);
    // Only 5 of the 6 bytes are written ("hello"), and no event is recorded because progress
    // reporting is still off.
    writer.write(ascii("hello!"), 0, 5);
    // "Name=value" sets the option and returns an empty string. A bare name, matched in any case,
    // returns its current value.
    assertEquals("", writer.config(new ConfigEntry("WriteToProgressEvent=true")));
    assertEquals("true", writer.config(new ConfigEntry("writetoprogressevent")));
    writer.write(ascii(" world"), 0, 6);
    assertEquals("hello world", out.toString(StandardCharsets.US_ASCII));
    // Only the write made after the option was set shows up as an event.
    assertEquals(List.of(" world"), events);

    Path file = dir.resolve("out.bin");
    // With no owner and a path instead of a stream, writes go to the named file.
    FileStreamWriter toFile = new FileStreamWriter(null, file.toString());
    toFile.write(ascii("ab"), 0, 2);
    // Offset 1 and count 2 of "xcd" write "cd", which is appended after "ab".
    toFile.write(ascii("xcd"), 1, 2);
    assertEquals("abcd", Files.readString(file));
  }

  @Test
  void streamWriterRefusesANewPathWhileBusy() {
    FileStreamWriter writer = new FileStreamWriter(null, null);
    writer.setFilePath("a.txt");
    // state 2 counts as busy; the first setFilePath above succeeded because the state was not yet
    // set.
    writer.state = 2;
    StreamException e = assertThrows(StreamException.class, () -> writer.setFilePath("b.txt"));
    assertEquals("Component is busy.", e.getMessage());
  }

  @Test
  void dualSourceReadsTheActiveStreamAndClosesOnlyAnOwnedSource() throws IOException {
    boolean[] closed = new boolean[1];
    // The override only records that close was called, so ownership can be observed.
    ByteArrayInputStream source = new ByteArrayInputStream(new byte[0]) {
      public void close() { closed[0] = true; }
    };
    // Index 0 selects the primary stream "p". The false flag means closing does not close the
    // source.
    DualSourceInputStream first = new DualSourceInputStream(source, false,
        new ByteArrayInputStream(ascii("p")), new ByteArrayInputStream(ascii("s")), 0);
    assertEquals('p', first.read());
    first.close();
    assertFalse(closed[0]);
    // Index 1 selects the secondary stream. The true flag makes close() also close the source.
    DualSourceInputStream second = new DualSourceInputStream(source, true,
        new ByteArrayInputStream(ascii("p")), new ByteArrayInputStream(ascii("sec")), 1);
    byte[] b = new byte[3];
    assertEquals(3, second.read(b, 0, 3));
    assertArrayEquals(ascii("sec"), b);
    second.close();
    assertTrue(closed[0]);
  }

  @Test
  void fileEntryOpensReadsWritesAtAPositionAndListsWithTheFilter() throws IOException {
    Path path = dir.resolve("data.txt");
    Files.write(path, ascii("0123"));
    FileEntry entry = new FileEntry("data.txt", false);
    entry.setPath(path.toString());
    // Mode 1|2 on an existing file returns 0.
    assertEquals(0, entry.open(0, 1 | 2, null, 0));
    // Writing at position 6 in a 4-byte file leaves bytes 4 and 5 as zeros, as the read below
    // shows.
    entry.write(ascii("xy"), 6);
    byte[] b = new byte[8];
    assertEquals(8, entry.read(b, 0));
    assertArrayEquals(new byte[] {'0', '1', '2', '3', 0, 0, 'x', 'y'}, b);
    // A read that starts at the end of the 8 bytes returns 0.
    assertEquals(0, entry.read(b, 8));
    entry.close();
    assertTrue(entry.isClosed());

    Files.write(dir.resolve(".hidden"), new byte[0]);
    Files.write(dir.resolve("notes.md"), new byte[0]);
    FileEntry listing = new FileEntry("dir", true);
    listing.setPath(dir.toString());
    assertEquals(0, listing.open(0, 1, null, 0));
    // The listing leaves out ".hidden". It is sorted because the order from the directory is not
    // fixed.
    List<String> names = new ArrayList<>(Arrays.asList(listing.fileList));
    names.sort(null);
    assertEquals(List.of("data.txt", "notes.md"), names);
    String[] result = new String[1];
    // findNext steps through the listing and stops at the next name the filter accepts. The second
    // call finds no further match and returns false.
    assertTrue(listing.findNext(result, (file, depth, flag) -> file.getName().endsWith(".md"), false));
    assertEquals("notes.md", result[0]);
    assertFalse(listing.findNext(result, (file, depth, flag) -> file.getName().endsWith(".md"), false));
  }

  @Test
  void fileEntryReportsTheCasesTheModeBitsCheck() throws IOException {
    Path path = dir.resolve("there.txt");
    Files.write(path, ascii("x"));
    FileEntry missing = new FileEntry("gone", false);
    missing.setPath(dir.resolve("gone").toString());
    // Each case below returns its own code for one combination of file state and mode: 2 for a
    // missing file opened with mode 1, 11 for an existing file with mode 32, and 19 for a regular
    // file opened as a directory.
    assertEquals(2, missing.open(0, 1, null, 0));
    FileEntry exists = new FileEntry("there.txt", false);
    exists.setPath(path.toString());
    assertEquals(11, exists.open(0, 32, null, 0));
    FileEntry notDirectory = new FileEntry("there.txt", true);
    notDirectory.setPath(path.toString());
    assertEquals(19, notDirectory.open(0, 1, null, 0));
    // A nonzero last argument throws instead of returning a code.
    assertThrows(EdiException.class, () -> exists.open(0, 1, null, 5));
    FileEntry append = new FileEntry("there.txt", false);
    append.setPath(path.toString());
    // With 2|4, a write at position 0 still lands after the existing "x".
    assertEquals(0, append.open(0, 2 | 4, null, 0));
    append.write(ascii("yz"), 0);
    append.close();
    assertEquals("xyz", Files.readString(path));
  }
}
