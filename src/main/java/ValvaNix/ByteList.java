package ValvaNix;

import java.util.Arrays;

/**
 * A growable list of bytes.
 */
final class ByteList
{
  private byte[] data = new byte[64];
  private int size = 0;

  public int size() { return size; }

  /**
   * The backing array itself; its first size() bytes are the list.
   */
  public byte[] array() { return data; }

  /**
   * A copy of the bytes held.
   */
  public byte[] getBytes() { return Arrays.copyOf(data, size); }

  public byte[] copyOfRange(int from, int to) { return Arrays.copyOfRange(data, from, to); }

  public void add(byte b)
  {
    grow(size + 1);
    data[size++] = b;
  }

  public void append(byte[] b, int len)
  {
    grow(size + len);
    // b needs at least len bytes.
    System.arraycopy(b, 0, data, size, len);
    size += len;
  }

  public void removeFirst(int count)
  {
    // count must be at most size(). The bytes after it move to the front.
    System.arraycopy(data, count, data, 0, size - count);
    size -= count;
  }

  public void clear() { size = 0; }

  private void grow(int needed)
  {
    if (needed > data.length)
      data = Arrays.copyOf(data, Math.max(needed, data.length * 2));
  }
}
