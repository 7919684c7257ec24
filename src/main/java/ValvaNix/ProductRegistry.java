package ValvaNix;

import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * The products whose property definitions the driver knows. "jdbc" is the generic definition: the
 * provider properties that the driver describes.
 */
public class ProductRegistry {
  public static final String[] productNames = {"jdbc"};

  /**
   * Returns a fresh cursor over the named product's definition, or null for an unknown name.
   */
  public static ProductDefinition lookup(String productName) throws SQLException {
    // Matched without case; null or any other name gives null.
    if (!"jdbc".equalsIgnoreCase(productName)) {
      return null;
    }
    List<String[]> rows = new ArrayList<String[]>();
    for (DriverPropertyInfo info : new GoogleCalendarDriver().getPropertyInfo("jdbc:googlecalendar:", new Properties())) {
      String choices = info.choices == null ? "" : String.join(",", info.choices);
      // Fields 1 and 2 stay null, choices are "" when there are none, and required is the text
      // "true" or "false".
      rows.add(new String[] {info.name.trim(), null, null, info.value, choices, info.description, String.valueOf(info.required)});
    }
    return new ProductDefinition(rows);
  }
}
