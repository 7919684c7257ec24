package ValvaNix;

import java.io.IOException;

/**
 * An error of the EDI and certificate store readers. The code is the caller's error number.
 */
public class EdiException extends IOException {
  public EdiException(int code, String message) {
    super(message);
  }

  /**
   * The text that describes a caught error: its message, or its class name when it has none.
   */
  public static String describe(Exception e) {
    // E.g. a NullPointerException with no message is described by its class name.
    return e.getMessage() != null ? e.getMessage() : e.getClass().getName();
  }
}
