package ValvaNix;

/**
 * Exception carrying an error id and message.
 *
 */
@SuppressWarnings({"all"})
class DriveException extends QueryException {
  /**
   * Constructs an exception with given error id and message.
   * 
   * @param id
   *          The error id.
   * @param message
   *          The error message to throw.
   */
  DriveException(final int id, final String message) {
    // Both constructors pass the id and message unchanged to the parent exception.
    super(ErrorType.DATA_SOURCE, id, message);
  }

  /**
   * Constructs an exception with the caused exception, error id and message.
   * 
   * @param cause
   *          The caused exception.
   * @param id
   *          The error number.
   * @param message
   *          The error message to throw.
   */
  DriveException(final Throwable cause, final int id, final String message) {
    super(ErrorType.DATA_SOURCE, id, message);
    initCause(cause);
  }
}
