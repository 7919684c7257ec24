package ValvaNix;

/**
 * The callbacks of a response. HttpClient reports each header through onHeader and the body
 * through onChunk, with offset 1 for body data; the other callbacks belong to other kinds of
 * content, which HttpClient does not produce.
 */
public interface ContentListener {
  void onIntText(int code, String text);

  void onTriple(String name, int code, String value);

  void onBlockText(int code, String text);

  void onIndex(int index);

  void onTagged(int code, String tag);

  /**
   * HttpClient reports each response header here.
   */
  void onHeader(String key, String value);

  void onTextTriple(int code, String first, String second);

  void onFlags(String name, boolean[] flags);

  void onColumnInfo(String first, String second, String third, String fourth, String fifth, boolean flag);

  void onBinary(byte[] data, String first, String second, String third, boolean[] flags);

  void onText(String text);

  void onCount(int count);

  void onLabeled(String label, int code, String value);

  /**
   * HttpClient sends body data here with offset 1; other offsets come from other content kinds.
   */
  void onChunk(int offset, long length, int origin, byte[] data);
}
