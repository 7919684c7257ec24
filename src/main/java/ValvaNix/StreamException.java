package ValvaNix;

/**
 * An error of the codec streams and stream writers. The code is the caller's error number.
 */
public class StreamException extends RuntimeException {
  public StreamException(int code, String message) {
    super(message);
  }

  /**
   * RuntimeException takes the cause's toString as the message.
   */
  public StreamException(Throwable cause) {
    super(cause);
  }
}
