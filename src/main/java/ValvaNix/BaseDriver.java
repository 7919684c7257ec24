package ValvaNix;

import java.sql.SQLException;
import java.util.Set;

/**
 * Checks of the connection property names that a driver accepts.
 */
public abstract class BaseDriver {
  /**
   * Accepts a property name that is in the valid set and refuses any other, naming it.
   */
  protected void checkPropertyName(Set<String> validNames, String name) throws SQLException {
    if (!validNames.contains(name)) {
      // SQLState 08001 means the client could not establish the connection.
      throw new SQLException("The connection property " + name + " is not valid.", "08001");
    }
  }
}
