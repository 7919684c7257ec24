package ValvaNix;

/**
 * The window a match finder searches: input is filled in at writePos and matched at readPos. When it
 * slides, keepBefore bytes of history stay before the next position.
 */
abstract class MatchFinderBase
{
  protected final byte[] buf;
  protected final int niceLen;
  protected final int matchLenMax;
  // The first movePos moves to 0.
  protected int readPos = -1;
  private final int keepBefore;
  private int writePos = 0;
  private int pendingSize = 0;
  private boolean finishing = false;

  /**
   * size is the dictionary size; extraBefore and extraAfter bytes are kept besides it for the caller.
   */
  MatchFinderBase(int size, int extraBefore, int extraAfter, int niceLen, int matchLenMax)
  {
    // With size 1024, extraBefore 0, extraAfter 0 and matchLenMax 273, keepBefore is 1024 and buf
    // holds 2321 bytes.
    this.keepBefore = extraBefore + size;
    // Lookahead for the longest match, and room for another dictionary size of input.
    this.buf = new byte[this.keepBefore + extraAfter + matchLenMax + size];
    this.niceLen = niceLen;
    this.matchLenMax = matchLenMax;
  }

  public abstract MatchList getMatches();

  public abstract void skip(int len);

  /**
   * Copies in as much of the input as fits and returns that count. Where it does not fit, the window
   * first slides down to the last keepBefore bytes before the next position.
   */
  public int fillWindow(byte[] in, int off, int len)
  {
    // With readPos 1999 and keepBefore 1024 this is 976. Bytes from 976 on move to 0, and readPos
    // becomes 1023, so the next position keeps exactly keepBefore bytes of history.
    int moveOffset = this.readPos + 1 - this.keepBefore;
    // The window slides only when history can be dropped and the input would not fit.
    if ((moveOffset > 0) && (this.writePos + len > this.buf.length)) {
      System.arraycopy(this.buf, moveOffset, this.buf, 0, this.writePos - moveOffset);
      this.readPos -= moveOffset;
      this.writePos -= moveOffset;
    }
    // The count is clamped to the free room; the caller resends the rest.
    if (len > this.buf.length - this.writePos) {
      len = this.buf.length - this.writePos;
    }
    System.arraycopy(in, off, this.buf, this.writePos, len);
    this.writePos += len;
    // Positions that waited for bytes are handled now that more have arrived.
    processPending();
    return len;
  }

  /**
   * No more input follows, so positions with fewer than the wanted bytes ahead are matched too.
   */
  public void setFinishing()
  {
    this.finishing = true;
    processPending();
  }

  /**
   * Moves to the next byte and returns how many bytes are there from it on. Fewer than needed (when
   * finishing, fewer than neededAtEnd) gives 0: that position waits for more input.
   */
  protected int movePos(int needed, int neededAtEnd)
  {
    // readPos advances before avail is counted, so the first call reads from 0.
    int avail = this.writePos - ++this.readPos;
    // A short position waits, unless we are finishing and at least neededAtEnd bytes are left.
    if ((avail < needed) && ((avail < neededAtEnd) || !this.finishing)) {
      this.pendingSize++;
      avail = 0;
    }
    return avail;
  }

  // Steps back over the waiting positions and inserts them, now that more bytes are there.
  private void processPending()
  {
    if (this.pendingSize > 0) {
      int pending = this.pendingSize;
      // Cleared before skip, so any position that has to wait again is counted afresh.
      this.pendingSize = 0;
      // Rewinds so skip starts at the first waiting position.
      this.readPos -= pending;
      skip(pending);
    }
  }

  /**
   * Rebases stored positions by offset; positions at or below it become 0.
   */
  static void normalize(int[] positions, int offset)
  {
    for (int i = 0; i < positions.length; i++) {
      // With offset 100: 250 becomes 150, while 100 and 30 both become 0.
      positions[i] = (positions[i] <= offset) ? 0 : positions[i] - offset;
    }
  }
}
