package ValvaNix;

import java.util.Map;

/**
 * Gives a request's item the settings of the connection's Other property (Name=Value;...).
 */
public class RequestConfigurer {
  public static void configure(RequestContext context, ResponseEntry item) throws SqlException {
    String other = context.getSettings().getProperty("Other");
    if (!Strings.isEmpty(other)) {
      for (Map.Entry<String, String> setting : ConfigParser.parse(other).entrySet()) {
        // Spaces around each name and value are dropped; a later setting of a name replaces an
        // earlier one.
        item.set(setting.getKey().trim(), setting.getValue().trim());
      }
    }
  }
}
