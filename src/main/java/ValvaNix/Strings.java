package ValvaNix;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

/**
 * Static text helpers shared by the driver's classes.
 */
public class Strings {
  public static boolean isEmpty(String value) {
    return value == null || value.length() == 0;
  }

  public static String defaultIfEmpty(String value, String defaultValue) {
    return isEmpty(value) ? defaultValue : value;
  }

  public static boolean isBlank(String value) {
    // trim drops every character up to space, so a value of tabs or newlines is blank too.
    return value == null || value.trim().length() == 0;
  }

  public static boolean equalsIgnoreCase(String a, String b) {
    // Two nulls are equal; a null and any string are not.
    return a == null ? b == null : a.equalsIgnoreCase(b);
  }

  public static boolean areEqual(String a, String b) {
    return a == null ? b == null : a.equals(b);
  }

  /**
   * "true" or "false" in any case, "1" or "0", "yes" or "no"; anything else gives the default.
   */
  public static boolean parseBoolean(String value, boolean defaultValue) {
    if (value == null) {
      return defaultValue;
    }
    // Trimmed and lower-cased first, so " Yes " and "TRUE" count.
    String v = value.trim().toLowerCase();
    if (v.equals("true") || v.equals("1") || v.equals("yes")) {
      return true;
    }
    if (v.equals("false") || v.equals("0") || v.equals("no")) {
      return false;
    }
    return defaultValue;
  }

  public static String fromBoolean(boolean value) {
    return value ? "true" : "false";
  }

  public static String toText(Object value) {
    return value == null ? null : value.toString();
  }

  /**
   * Puts args[n] where the pattern has {n}.
   */
  public static String format(String pattern, String... args) {
    String result = pattern;
    for (int i = 0; i < args.length; i++) {
      // Each {n} is replaced in turn, so a "{1}" brought in by args[0] is replaced by args[1] too;
      // e.g. format("{0}-{1}", "a", null) gives "a-".
      result = result.replace("{" + i + "}", args[i] == null ? "" : args[i]);
    }
    return result;
  }

  public static String replace(String value, String target, String replacement) {
    return value == null ? null : value.replace(target, replacement);
  }

  /**
   * Splits at each separator, keeping empty items; null gives null.
   */
  public static String[] split(String value, String separator) {
    if (value == null) {
      return null;
    }
    ArrayList<String> items = new ArrayList<String>();
    int start = 0;
    int at;
    // e.g. split("a,,b", ",") gives {"a", "", "b"}, and "" gives {""}.
    while ((at = value.indexOf(separator, start)) >= 0) {
      items.add(value.substring(start, at));
      start = at + separator.length();
    }
    items.add(value.substring(start));
    return items.toArray(new String[0]);
  }

  /**
   * Splits at each separator; with removeEmpty, items that are empty once trimmed are left out.
   */
  public static String[] split(String value, boolean removeEmpty, String separator) {
    ArrayList<String> items = new ArrayList<String>();
    // A null value splits as "", giving one empty item, or none with removeEmpty, so the result is
    // never null.
    for (String item : split(value == null ? "" : value, separator)) {
      if (!removeEmpty || item.trim().length() > 0) {
        items.add(item);
      }
    }
    return items.toArray(new String[0]);
  }

  /**
   * Copies every value of one entry into another; with keepExisting, a name the target has
   * already keeps its value.
   */
  public static void copyEntries(ResponseEntry from, ResponseEntry to, boolean keepExisting) {
    for (String key : from.getKeys()) {
      // With keepExisting, a target value that is null is still overwritten.
      if (!keepExisting || to.get(key) == null) {
        to.set(key, from.get(key));
      }
    }
  }

  public static String[] sort(String[] values) {
    // Sorts a copy, so the caller's array keeps its order; the values must hold no null, as
    // Arrays.sort compares them.
    String[] sorted = values.clone();
    Arrays.sort(sorted);
    return sorted;
  }

  public static String normalize(String value) {
    return value == null ? null : value.trim().toLowerCase();
  }

  public static ArrayList<String> sortedKeys(Map<String, ?> map, boolean ascending) {
    return CollectionUtil.sorted(new ArrayList<String>(map.keySet()), ascending);
  }

  public static String intToString(int value) {
    return Integer.toString(value);
  }

  public static boolean contains(String[] values, String value, boolean ignoreCase) {
    for (String item : values) {
      // With ignoreCase each item is trimmed first, so " Id" matches "id"; without it the match is
      // exact.
      if (ignoreCase ? equalsIgnoreCase(item == null ? null : item.trim(), value) : areEqual(item, value)) {
        return true;
      }
    }
    return false;
  }

  public static boolean containsText(String value, String part, boolean ignoreCase) {
    if (value == null || part == null) {
      return false;
    }
    return ignoreCase ? value.toLowerCase().contains(part.toLowerCase()) : value.contains(part);
  }

  /**
   * Encodes a URL path segment or query value; a space becomes %20.
   */
  public static String urlEncode(String value) {
    // URLEncoder writes a space as "+" and a literal plus as %2B, so only spaces turn into %20;
    // null gives "".
    return value == null ? "" : URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
  }

  /**
   * "?name=value" or "&name=value", as the URL has a query already or not.
   */
  public static String appendParameter(String url, String name, String value) {
    // Returns only the part to append, e.g. url "u?a=1", name "b", value "x y" give "&b=x%20y".
    return (url.contains("?") ? "&" : "?") + name + "=" + urlEncode(value);
  }

  public static int parseInt(String value) {
    return Integer.parseInt(value.trim());
  }

  public static int parseIntOrDefault(String value, int defaultValue) {
    try {
      return parseInt(value);
    } catch (RuntimeException ex) {
      return defaultValue;
    }
  }

  /**
   * True when the value starts with the pattern, e.g. a content type "application/json;
   * charset=UTF-8" matches "application/json".
   */
  public static boolean matches(String value, String pattern, boolean ignoreCase) {
    // A pattern longer than the value gives false, as regionMatches does.
    return value != null && pattern != null && value.regionMatches(ignoreCase, 0, pattern, 0, pattern.length());
  }

  /**
   * True when the value ends with the suffix, e.g. "EventAttendees#TEMP" ends with "#temp" when
   * case is ignored.
   */
  public static boolean endsWith(String value, String suffix, boolean ignoreCase) {
    // A suffix longer than the value makes the offset negative, which regionMatches answers with
    // false.
    return value != null && suffix != null && value.regionMatches(ignoreCase, value.length() - suffix.length(), suffix, 0, suffix.length());
  }

  public static String newGuid() {
    return java.util.UUID.randomUUID().toString();
  }

  public static String getMessage(Throwable error) {
    // Without a message, toString gives the exception's class name.
    return error.getMessage() != null ? error.getMessage() : error.toString();
  }
}
