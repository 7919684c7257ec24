package ValvaNix;

/**
 * A driver error with its type and numeric code (for a failed HTTP request, the status code).
 */
public class QueryException extends SqlException {
  private final ErrorType type;
  private final int code;
  private final java.util.Hashtable<String, String> properties = new java.util.Hashtable<String, String>();

  public QueryException(ErrorType type, int code, String message) {
    super(message);
    this.type = type;
    this.code = code;
  }

  /**
   * A property of the error, such as "exception.code", the code of the error it replaces.
   */
  public String getProperty(String name) {
    // Null for a property never set; one given null through the Builder reads as "".
    return properties.get(name);
  }

  /**
   * Builds an error from its parts.
   */
  public static class Builder {
    /**
     * Defaults are type ErrorType.SQL, code 0 and message null.
     */
    private ErrorType type = ErrorType.SQL;
    private int code;
    private String message;
    private final java.util.Hashtable<String, String> properties = new java.util.Hashtable<String, String>();

    public Builder type(ErrorType type) {
      this.type = type;
      return this;
    }

    public Builder code(int code) {
      this.code = code;
      return this;
    }

    public Builder message(String message) {
      this.message = message;
      return this;
    }

    public Builder property(String name, String value) {
      // Hashtable rejects null values, so null is stored as an empty string.
      properties.put(name, value == null ? "" : value);
      return this;
    }

    public QueryException build() {
      QueryException error = new QueryException(type, code, message);
      // Copies the table, so later property() calls on the builder leave this error unchanged.
      error.properties.putAll(properties);
      return error;
    }
  }

  public ErrorType getType() {
    return type;
  }

  public int getCode() {
    return code;
  }
}
