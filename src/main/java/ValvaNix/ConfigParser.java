package ValvaNix;

import java.util.Hashtable;

/**
 * Parsing of the driver's configuration text.
 */
public class ConfigParser {
  /**
   * Parses a connection string of the form Name=Value;Name='Value';... A value in single or
   * double quotes may hold ';' and '=', and a doubled quote stands for one quote.
   */
  public static Hashtable<String, String> parse(String connectionString) throws SqlException {
    Hashtable<String, String> result = new Hashtable<String, String>();
    int i = 0;
    int length = connectionString.length();
    while (i < length) {
      int eq = connectionString.indexOf('=', i);
      int semi = connectionString.indexOf(';', i);
      if (eq < 0 || (semi >= 0 && semi < eq)) {
        if (connectionString.substring(i, semi < 0 ? length : semi).trim().length() > 0) {
          throw new SqlException("Invalid connection string: missing '=' after " + connectionString.substring(i, semi < 0 ? length : semi).trim());
        }
        i = semi < 0 ? length : semi + 1;
        continue;
      }
      String name = connectionString.substring(i, eq).trim();
      i = eq + 1;
      while (i < length && connectionString.charAt(i) == ' ') {
        i++;
      }
      StringBuilder value = new StringBuilder();
      if (i < length && (connectionString.charAt(i) == '\'' || connectionString.charAt(i) == '"')) {
        char quote = connectionString.charAt(i++);
        while (true) {
          if (i >= length) {
            throw new SqlException("Invalid connection string: unterminated quote in the value of " + name);
          }
          char c = connectionString.charAt(i++);
          if (c == quote && i < length && connectionString.charAt(i) == quote) {
            i++;
          } else if (c == quote) {
            break;
          }
          value.append(c);
        }
        semi = connectionString.indexOf(';', i);
        i = semi < 0 ? length : semi + 1;
      } else {
        semi = connectionString.indexOf(';', i);
        value.append(connectionString, i, semi < 0 ? length : semi);
        i = semi < 0 ? length : semi + 1;
      }
      result.put(name, value.toString());
    }
    return result;
  }
}
