package ValvaNix;

/**
 * A reusable text buffer that appends formatted text and hex bytes.
 */
public class TextBuilder {
  private final StringBuilder text = new StringBuilder();

  public void clear() {
    text.setLength(0);
  }

  /**
   * Replaces the text; with arguments, the text is a String.format pattern.
   */
  public void set(String format, Object... args) {
    clear();
    append(format, args);
  }

  public void append(String format, Object... args) {
    // Without arguments the text goes in as it is, so a % in it needs no escaping.
    text.append(args.length == 0 ? format : String.format(format, args));
  }

  public void appendHex(byte[] bytes, int offset, int length) {
    for (int i = offset; i < offset + length; i++) {
      // Two upper-case digits per byte, e.g. 10 gives 0A; & 0xff turns byte -1 into FF, not a
      // sign-extended value.
      text.append(String.format("%02X", bytes[i] & 0xff));
    }
  }

  public boolean endsWith(String suffix) {
    return text.toString().endsWith(suffix);
  }

  public String text() {
    return text.toString();
  }
}
