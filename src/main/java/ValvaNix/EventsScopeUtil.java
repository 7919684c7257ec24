package ValvaNix;

/**
 * The EventsScope setting: UNIQUE (the default) lists each event once, a recurring series as its
 * first event; SINGLE lists every instance of recurring events; ALL lists the series and the
 * instances that differ from them.
 */
public class EventsScopeUtil {
  /**
   * Whether to ask the service for single instances.
   */
  public static boolean isSingle(String eventsScope) {
    // Only SINGLE asks for instances; ALL and UNIQUE do not.
    return Strings.equalsIgnoreCase(eventsScope, "SINGLE");
  }

  /**
   * Whether the instances of recurring events are left out of the rows.
   */
  public static boolean isFiltered(String eventsScope) {
    // Null or empty means UNIQUE, the default. ALL and SINGLE keep the instances.
    return Strings.isEmpty(eventsScope) || Strings.equalsIgnoreCase(eventsScope, "UNIQUE");
  }
}
