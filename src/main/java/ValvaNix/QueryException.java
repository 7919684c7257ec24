package ValvaNix;

/**
 * A driver error with its type and numeric code (for a failed HTTP request, the status code).
 */
public class QueryException extends SqlException {
  private final ErrorType type;
  private final int code;

  public QueryException(ErrorType type, int code, String message) {
    super(message);
    this.type = type;
    this.code = code;
  }

  public ErrorType getType() {
    return type;
  }

  public int getCode() {
    return code;
  }
}
