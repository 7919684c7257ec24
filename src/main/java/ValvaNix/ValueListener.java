package ValvaNix;

/**
 * Receives the text that EncodingWriter decodes.
 */
public interface ValueListener {
  /**
   * start and length mark the part of chars that holds the text.
   */
  void onCharacters(char[] chars, int start, int length) throws Exception;
}
