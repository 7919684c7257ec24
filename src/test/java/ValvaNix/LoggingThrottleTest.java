package ValvaNix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LoggingThrottleTest {
  @Test
  void connectionLogGoesToJavaUtilLoggingAtItsVerbosity() throws Exception {
    List<LogRecord> published = new ArrayList<LogRecord>();
    Logger jul = Logger.getLogger("calendar.test");
    jul.setLevel(Level.ALL);
    jul.setUseParentHandlers(false);
    jul.addHandler(new Handler() {
      @Override
      public void publish(LogRecord record) {
        published.add(record);
      }

      @Override
      public void flush() {
      }

      @Override
      public void close() {
      }
    });
    try (Connection connection = DriverManager.getConnection("jdbc:googlecalendar:Logfile=JAVASYNCLOG://calendar.test;Verbosity=2")) {
      LogSink log = connection.unwrap(GoogleCalendarConnection.class).getSettings().getLogger();
      log.log(1, LogCategory.DOWNLOAD, "kept");
      log.log(3, LogCategory.DOWNLOAD, "too detailed");
    }
    assertEquals(2, published.size());
    assertEquals(Level.INFO, published.get(1).getLevel());
    assertTrue(published.get(1).getMessage().endsWith("[DOWNLOAD] kept"));
    // A severity past 0..5 maps to Level.OFF, which must be dropped rather than published.
    new JulLogSink("JAVASYNCLOG://calendar.test", 9, "t").log(7, LogCategory.DOWNLOAD, "dropped");
    assertEquals(2, published.size());
  }

  @Test
  void connectionLogGoesToTheLogfile(@TempDir Path dir) throws Exception {
    Path file = dir.resolve("driver.log");
    try (Connection connection = DriverManager.getConnection("jdbc:googlecalendar:Logfile='" + file + "'")) {
      connection.unwrap(GoogleCalendarConnection.class).getSettings().getLogger().log(1, LogCategory.DOWNLOAD, "saved");
    }
    assertTrue(Files.readString(file).trim().endsWith("[GoogleCalendar] [DOWNLOAD] saved"));
  }

  @Test
  void fifthRequestOfAKeyIsLimitedAndStaysBlockedAfterTheWindowResets() throws Exception {
    RequestThrottle throttle = new RequestThrottle();
    for (int i = 0; i < 4; i++) {
      assertFalse(throttle.isRateLimited("key"));
    }
    assertTrue(throttle.isRateLimited("key"));
    assertFalse(throttle.isRateLimited("other"));
    // A new counting window (three minutes later) does not lift the ten-minute block.
    java.lang.reflect.Field lastReset = RequestThrottle.class.getDeclaredField("lastReset");
    lastReset.setAccessible(true);
    lastReset.setLong(throttle, 0L);
    assertTrue(throttle.isRateLimited("key"));
    assertFalse(throttle.isRateLimited("other"));
  }
}
