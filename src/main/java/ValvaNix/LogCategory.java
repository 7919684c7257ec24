package ValvaNix;

/**
 * What a log line is about.
 */
public enum LogCategory {
  /**
   * Each value prints by its constant name inside a LogSink line.
   */
  DOWNLOAD, CONNECTION, QUERY, OAUTH
}
