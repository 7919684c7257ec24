package ValvaNix;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

/**
 * Appends the log lines to the connection's Logfile; without a Logfile nothing is written.
 */
class FileLogSink extends LogSink {
  private final String path;

  FileLogSink(String path, int level, String title) {
    super(title);
    this.path = path;
    // The level is set after super, whose constructor takes only the title.
    this.level = level;
  }

  @Override
  protected void write(int severity, String message) {
    try {
      // CREATE with APPEND makes the file on the first line and adds to its end after that. Each
      // line ends with the platform's line separator.
      Files.writeString(Paths.get(path), message + System.lineSeparator(), StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    } catch (IOException ex) {
      // A log that cannot be written does not fail the statement that logs.
    }
  }

  @Override
  protected boolean isEnabled() {
    // An empty Logfile path turns this sink off.
    return !Strings.isEmpty(path);
  }

  @Override
  protected void appendPrefix(StringBuilder builder) {
    // Each line starts with the current instant in ISO-8601 UTC form and a space.
    builder.append(java.time.Instant.now()).append(' ');
  }
}
