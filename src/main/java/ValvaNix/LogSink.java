package ValvaNix;

/**
 * Where the connection's log lines go. A line is written when its severity is at most the sink's
 * level, the connection's Verbosity (1 logs the least).
 */
public abstract class LogSink {
  /**
   * A line is written only when its severity is at most this level.
   */
  protected int level;
  private final String title;

  protected LogSink(String title) {
    this.title = title;
  }

  public void log(int severity, LogCategory category, String message) {
    // A disabled sink drops every line. Otherwise, with level 2, severity 3 is dropped and
    // severity 2 is written.
    if (!isEnabled() || severity > level) {
      return;
    }
    StringBuilder line = new StringBuilder();
    appendPrefix(line);
    // The line reads: prefix, then "[title] [CATEGORY] message".
    line.append('[').append(title).append("] [").append(category).append("] ").append(message);
    write(severity, line.toString());
  }

  protected abstract void write(int severity, String message);

  protected abstract boolean isEnabled();

  protected abstract void appendPrefix(StringBuilder builder);
}
