package ValvaNix;

import java.io.IOException;

/**
 * An error in the data a compression stream reads.
 */
public class BaseException extends IOException {
  /**
   * It is an IOException, so callers of a stream catch it with their other read errors.
   */
  public BaseException(String message) {
    super(message);
  }
}
