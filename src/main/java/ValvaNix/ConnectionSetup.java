package ValvaNix;

import java.sql.Driver;
import java.util.Properties;

/**
 * What the driver hands a new connection: itself, the caller's properties and the URL.
 */
public interface ConnectionSetup {
  /**
   * Gets the driver and the caller's properties; the URL arrives separately through setUrl.
   */
  void configure(Driver driver, Properties properties);

  void setUrl(String url);
}
