package ValvaNix;

/**
 * Thrown to indicate that the compressed data is corrupt.
 */
public class CompressedDataException extends BaseException {
  /**
   * Constructs a <code>CompressedDataException</code> with the default message.
   */
  public CompressedDataException () {
    // Always uses this fixed message.
    super("Compressed data is corrupt");
  }
}
