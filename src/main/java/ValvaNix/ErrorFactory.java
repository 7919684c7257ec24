package ValvaNix;

/**
 * Creates the driver's errors. Messages take their arguments at {0}, {1}, ...
 */
public class ErrorFactory {
  public static QueryException create(ErrorType type, int code, String message, Object[] args) {
    String[] texts = new String[args.length];
    for (int i = 0; i < args.length; i++) {
      // Every argument becomes text before formatting; args must not be null.
      texts[i] = Strings.toText(args[i]);
    }
    return new QueryException(type, code, Strings.format(message, texts));
  }

  /**
   * An error of the SQL text or engine, with the code of a malformed statement.
   */
  public static QueryException create(ErrorType type, String message, Object[] args) {
    // 393217 is the code of a malformed statement.
    return create(type, 393217, message, args);
  }

  /**
   * The error to throw once its cause is attached (see ExceptionUtil).
   */
  public static QueryException createError(ErrorType type, int code, String message) {
    // Returned without a cause; ExceptionUtil.attachCause adds one.
    return new QueryException(type, code, message);
  }
}
