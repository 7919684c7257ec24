package ValvaNix;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAccessor;

/**
 * A date-time read from RFC 3339 text (2024-01-10T09:30:00+02:00, 2024-01-10T07:30:00Z), from a
 * date-time without an offset, or from a date. format() takes java.time patterns, where the
 * .NET-style "zzz" stands for the offset as +hh:mm.
 */
public class DateFormats {
  private OffsetDateTime value;

  private DateFormats(OffsetDateTime value) {
    this.value = value;
  }

  /**
   * Reads the text; without an offset it is taken as UTC when assumeUtc is set, else in the
   * JVM's zone. The second argument is kept for the callers' form and asks for nothing else.
   */
  public static DateFormats parse(String text, boolean dateOnly, boolean assumeUtc) throws SqlException {
    return new DateFormats(toOffset(text, assumeUtc));
  }

  /**
   * Checks that the text is a date or date-time, failing otherwise.
   */
  public static DateFormats parse(String text) throws SqlException {
    return parse(text, false, true);
  }

  private static OffsetDateTime toOffset(String text, boolean assumeUtc) throws SqlException {
    // Allows a space between date and time, e.g. "2024-01-10 09:30:00".
    String t = text.trim().replace(' ', 'T');
    // The offset in effect now is used, not the one at the parsed date.
    ZoneOffset local = assumeUtc ? ZoneOffset.UTC : OffsetDateTime.now().getOffset();
    try {
      // Ten characters or fewer is taken as a bare date, e.g. 2024-01-10, at midnight.
      if (t.length() <= 10) {
        return LocalDate.parse(t).atStartOfDay().atOffset(local);
      }
      // Prefers an offset date-time; without an offset it falls back to a local one.
      TemporalAccessor parsed = DateTimeFormatter.ISO_DATE_TIME.parseBest(t, OffsetDateTime::from, LocalDateTime::from);
      return parsed instanceof OffsetDateTime ? (OffsetDateTime) parsed : ((LocalDateTime) parsed).atOffset(local);
    } catch (RuntimeException ex) {
      throw ErrorFactory.create(ErrorType.SQL, 393217, "Invalid date-time value: {0}", new Object[] {text});
    }
  }

  /**
   * Reads a value in a named format: UNIXMILIS is milliseconds since 1970, UTC.
   */
  public static DateFormats parse(String text, String format) throws SqlException {
    if (Strings.equalsIgnoreCase(format, "UNIXMILIS")) {
      try {
        // E.g. "0" gives 1970-01-01T00:00Z. Text that is not a long fails as an invalid date-time.
        return new DateFormats(java.time.Instant.ofEpochMilli(Long.parseLong(text.trim())).atOffset(ZoneOffset.UTC));
      } catch (RuntimeException ex) {
        throw ErrorFactory.create(ErrorType.SQL, 393217, "Invalid date-time value: {0}", new Object[] {text});
      }
    }
    // Any other format name falls back to the RFC 3339 reading, with UTC assumed.
    return parse(text);
  }

  /**
   * The value as RFC 3339 text, e.g. 2024-01-10T09:30:00+02:00.
   */
  @Override
  public String toString() {
    return value.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
  }

  public void addDays(int days) {
    value = value.plusDays(days);
  }

  public String format(String pattern) {
    // In java.time "xxx" prints the offset as +hh:mm, and +00:00 for UTC.
    return value.format(DateTimeFormatter.ofPattern(pattern.replace("zzz", "xxx")));
  }

  public java.sql.Timestamp toTimestamp() {
    return java.sql.Timestamp.from(value.toInstant());
  }

  /**
   * The moment of the text in UTC, e.g. 2024-01-10 gives 2024-01-10T00:00Z.
   */
  public static Object toUtc(String text, boolean dateOnly, boolean assumeUtc) throws SqlException {
    return toOffset(text, assumeUtc).withOffsetSameInstant(ZoneOffset.UTC);
  }

  /**
   * True when a date-time text carries an offset or Z. The second argument is kept for the
   * callers' form.
   */
  public static boolean hasTimeZone(String text, boolean strict) {
    String t = text.trim();
    // Skipping the first ten characters keeps the date's own hyphens from matching. Accepts +02:00
    // or +0200 at the end, e.g. "2024-01-10T09:30:00+0200".
    return t.length() > 10 && (t.endsWith("Z") || t.endsWith("z") || t.substring(10).matches(".*[+-]\\d{2}:?\\d{2}$"));
  }
}
