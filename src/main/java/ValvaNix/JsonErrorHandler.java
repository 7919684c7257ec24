package ValvaNix;

import java.util.Hashtable;

/**
 * Finds an error in a JSON body at the paths given under "errormessagepath" and "errorcodepath",
 * e.g. /json/error/message.
 */
public class JsonErrorHandler {
  private final String[] messagePaths;
  private final String[] codePaths;
  private SqlException error;

  public JsonErrorHandler(Hashtable<String, String[]> properties) {
    // Either is null when the properties lack it.
    this.messagePaths = properties.get("errormessagepath");
    this.codePaths = properties.get("errorcodepath");
  }

  /**
   * Records the error the body holds, if any.
   */
  public void check(Object json) {
    // A check that finds no message keeps an error recorded earlier.
    String message = XmlParser.find(json, messagePaths);
    // A code without a message records nothing.
    if (!Strings.isEmpty(message)) {
      String code = XmlParser.find(json, codePaths);
      // A missing or non-numeric code gives 0.
      error = ErrorFactory.createError(ErrorType.DATA_SOURCE, Strings.parseIntOrDefault(code, 0), message);
    }
  }

  public SqlException getError() {
    return error;
  }
}
