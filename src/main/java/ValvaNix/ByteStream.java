package ValvaNix;

import java.util.Arrays;

/**
 * A stream of bytes read from an array.
 */
public class ByteStream {
  private final byte[] data;
  private int position;

  public ByteStream(byte[] data) {
    this.data = data;
  }

  public byte[] readBytes(int count) {
    byte[] bytes = Arrays.copyOfRange(data, position, position + count);
    position += count;
    return bytes;
  }

  public int remaining() {
    return data.length - position;
  }
}
