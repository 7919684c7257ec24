package ValvaNix;

/**
 * An error of the certificate store and ASN.1 readers, with its error code (0 when it has none).
 */
@SuppressWarnings("serial")
public class PkcsException extends RuntimeException {
  private final int code;

  public PkcsException(String message) {
    // Code 0 means the error has no code.
    this(null, 0, message);
  }

  public PkcsException(int code, String message) {
    this(null, code, message);
  }

  public PkcsException(Exception cause) {
    // The message is derived from the cause.
    this(cause, 0, EdiException.describe(cause));
  }

  public PkcsException(Exception cause, int code, String message) {
    super(message, cause);
    this.code = code;
  }

  public int getCode() {
    return code;
  }
}
