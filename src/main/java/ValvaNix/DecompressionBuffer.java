/*
 * Collects decompressed bytes in a growable ByteList and lets them be read back. writePos is where
 * bytes are appended, readPos is how far read has consumed, and upperBound, set by advanceLimit,
 * caps every write. writeBytes copies literal bytes, copyFromHistory repeats earlier output at a
 * distance, and writeMatch copies from an outside array. Each of these returns false and leaves
 * writePos unchanged when the limit or its fast-path conditions are not met.
 */
package ValvaNix;

/**
 * Output window: bytes are appended at writePos up to upperBound and read back from readPos.
 */
public class DecompressionBuffer
{
  static int guardSize = 5;
  static int reserve = 10;

  ByteList buf = new ByteList();

  private long readPos = 0L;
  private long writePos;
  private long writeOffset;
  private long upperBound;

  public DecompressionBuffer(){
    this.writePos = 0L; this.writeOffset = 0L;
  }

  /**
   * The limit is relative to the write position: writePos 100 and l 50 give upperBound 150.
   */
  public void advanceLimit(long l)
  {
    this.upperBound = (this.writePos + l); } 
  public int available() {
    return (int)(this.writePos - this.readPos); } 
  public int read(byte[] arg, int start, int size) {
    // The read stops at writePos, so asking for more than available() returns fewer bytes, and
    // returns zero when nothing is pending.
    int endRead = (int)(this.readPos + size);
    if (endRead > this.writePos)
      endRead = (int)this.writePos;
    byte[] ret = this.buf.copyOfRange((int)this.readPos, endRead);
    System.arraycopy(ret, 0, arg, start, ret.length);
    this.readPos += ret.length;
    return ret.length;
  }

  public boolean writeBytes(byte[] buf, int off, int len) {
    int ioffset = (int)this.writePos;
    // The write is all or nothing. For example, upperBound 150, writePos 140 and len 20 write
    // nothing and return false.
    if (this.upperBound - ioffset < len) {
      return false;
    }
    writeAt(ioffset, buf, off, len);
    this.writePos = (ioffset + len);
    return true;
  }

  private static void copyBytes(byte[] b, int i, byte[] bb, int j, int cnt) {
    for (int k = 0; k < cnt; ++k) {
      bb[j + k] = b[i + k];
    }
  }

  private void writeAt(int ioffset, byte[] buf, int off, int len) {
    for (int k = 0; k < len; ++k) {
      byte b = buf[(off + k)];
      int ix = k + ioffset;
      // Positions past the current list size are appended, and earlier positions are overwritten
      // in place.
      if (ix >= this.buf.size()) {
        this.buf.add(b);
      }
      else
        this.buf.array()[ix] = b;
    }
  }

  public boolean copyFromHistory(int index, int num)
  {
    int ioffset = (int)this.writePos;
    long len = this.upperBound - ioffset;
    assert (ioffset >= this.writeOffset);
    // The source must not start before writeOffset. With writePos 10 and writeOffset 0, index 10
    // reads from 0, but index 11 returns false.
    if (ioffset - this.writeOffset <= index - 1)
      return false;
    // Fast path: two 8-byte blocks are copied even when num is smaller, and writePos advances by
    // num only. The extra bytes lie within the 16 that len guarantees and are overwritten by later
    // writes. index >= 8 keeps the first block entirely in the written data.
    if ((num <= 16) && (index >= 8) && (len >= 16L)) {
      byte[] bytes = new byte[8];
      copyLong(this.buf.array(), ioffset - index, bytes, 0);
      writeAt(ioffset, bytes, 0, bytes.length);
      copyLong(this.buf.array(), ioffset - index + 8, bytes, 0);
      writeAt(ioffset + 8, bytes, 0, bytes.length);
    }
    else {
      byte[] obuf = this.buf.array();
      // The list is first grown to hold ioffset + num bytes; for example, size 100, ioffset 98 and
      // num 5 append 3 bytes.
      int increase = ioffset + num - this.buf.size();
      if (increase > 0) {
        obuf = new byte[increase];
        this.buf.append(obuf, increase);
        obuf = this.buf.array();
      }
      // Overlapping copies go byte by byte through copyLoop
      if (len >= num + reserve) {
        copyBytes(obuf, ioffset - index, obuf, ioffset, num);
      }
      else {
        if (len >= num) {
          copyLoop(obuf, ioffset - index, obuf, ioffset, num);
        }
        else {
          return false;
        }
      }
    }
    this.writePos = (ioffset + num);
    return true;
  }

  static void copyLoop(byte[] obuf, int ooffset, byte[] buf, int off, int cnt) {
    assert (cnt > 0);
    do {
      buf[(off++)] = obuf[(ooffset++)];
    }
    while (--cnt > 0);
  }

  public boolean writeMatch(byte[] obuf, int position, int index, int num) {
    int ioffset = (int)this.writePos;
    long len = this.upperBound - ioffset;
    // Copies 16 bytes from obuf at position and advances by num. Any other case returns false so
    // the caller can take another path.
    if ((num <= 16) && (index >= 16 + guardSize) && (len >= 16L)) {
      byte[] bytes = new byte[8];
      copyLong(obuf, position, bytes, 0);
      writeAt(ioffset, bytes, 0, bytes.length);
      copyLong(obuf, position + 8, bytes, 0);
      writeAt(ioffset + 8, bytes, 0, bytes.length);
      this.writePos = (ioffset + num);
      return true;
    }

    return false;
  }

  private static void copyLong(byte[] obuf, int position, byte[] buf, int offset) {
    System.arraycopy(obuf, position, buf, offset, 8);
  }
}
