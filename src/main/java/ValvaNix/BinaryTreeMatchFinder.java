/*
 * Finds earlier occurrences of the bytes at the read position and files each position into a
 * binary search tree kept over a cyclic window of size + 1 slots. Every getMatches or skip call
 * first moves forward through hashAndAdvance and then takes 2-, 3- and 4-byte hash candidates from
 * HashChain. The 4-byte candidate is the tree root for a walk that collects longer matches and
 * relinks the tree so the new position becomes its root. Results go into one shared MatchList that
 * getMatches clears on entry, so a caller must read them before the next call.
 */
package ValvaNix;

final class BinaryTreeMatchFinder extends MatchFinderBase
{
  private final HashChain hashChain;
  private final int[] treeLinks;
  private final MatchList matchResult;
  private final int depthLimit;
  private final int cyclicSize;
  private int cyclicPos = -1;
  private int absolutePos;

  BinaryTreeMatchFinder(int size, int extraBefore, int extraAfter, int niceLen, int matchLenMax, int depth)
  {
    super(size, extraBefore, extraAfter, niceLen, matchLenMax);

    // Starting absolutePos at cyclicSize means a zero link always gives a delta of at least
    // cyclicSize, so the walk treats it as an empty node.
    this.cyclicSize = (size + 1);
    this.absolutePos = this.cyclicSize;
    this.hashChain = new HashChain(size);
    // Each cyclic slot has two ints: the even one links the smaller subtree and the odd one links
    // the larger subtree.
    this.treeLinks = new int[2 * this.cyclicSize];
    this.matchResult = new MatchList(niceLen - 1);
    // The default depth is 16 + niceLen / 2; for example, niceLen 32 gives 32.
    this.depthLimit = ((depth > 0) ? depth : 16 + niceLen / 2);
  }

  private int hashAndAdvance()
  {
    int avail = movePos(this.niceLen, 4);

    // When avail is zero, neither position counter moves.
    if (avail != 0) {
      // Positions are rebased before the counter overflows
      if (++this.absolutePos == Integer.MAX_VALUE) {
        // Subtracting MAX_VALUE - cyclicSize brings absolutePos back to exactly cyclicSize. The
        // same offset goes to the hash heads and the tree links, so every stored delta stays the
        // same.
        int normalizationOffset = Integer.MAX_VALUE - this.cyclicSize;
        this.hashChain.normalize(normalizationOffset);
        normalize(this.treeLinks, normalizationOffset);
        this.absolutePos -= normalizationOffset;
      }

      if (++this.cyclicPos == this.cyclicSize) {
        this.cyclicPos = 0;
      }
    }return avail;
  }

  @Override
  public MatchList getMatches()
  {
    this.matchResult.count = 0;
    int matchLengthMax = this.matchLenMax;

    int niceLength = this.niceLen;

    int avail = hashAndAdvance();

    // Near the end of input, both lengths are clamped to avail so no comparison reads past it. For
    // example, avail 5 with matchLenMax 32 and niceLen 16 caps both at 5.
    if (avail < matchLengthMax) {
      if (avail == 0) {
        return this.matchResult;
      }

      matchLengthMax = avail;
      if (niceLength > avail) {
        niceLength = avail;
      }
    }

    this.hashChain.calcHashes(buf, readPos);

    // These are distances to the latest 2- and 3-byte hash hits. A distance d is recorded as d -
    // 1.
    int buf0Distance = this.absolutePos - this.hashChain.getHash2Pos();

    int buf1Distance = this.absolutePos - this.hashChain.getHash3Pos();

    // currentMatch starts as the tree root.
    int currentMatch = this.hashChain.getHash4Pos();

    this.hashChain.update(this.absolutePos);

    int len = 0;
    if ((buf0Distance < this.cyclicSize) && (buf[(readPos - buf0Distance)] == buf[readPos])) {
      len = 2;
      this.matchResult.len[0] = 2;
      this.matchResult.dist[0] = (buf0Distance - 1);
      this.matchResult.count = 1;
    }

    // The 3-byte candidate is added only when its distance differs from the 2-byte one, so the
    // same distance is never listed twice.
    if ((buf0Distance != buf1Distance) && 
      (buf1Distance < this.cyclicSize) && (buf[(readPos - buf1Distance)] == buf[readPos])) {
      len = 3;
      this.matchResult.dist[(this.matchResult.count++)] = (buf1Distance - 1);
      buf0Distance = buf1Distance;
    }

    // Extension resumes from len on whichever candidate was found last, and only that last entry
    // gets the final length. If both were found, the first entry keeps length 2.
    if (this.matchResult.count > 0) {
      while ((len < matchLengthMax) && (buf[(readPos + len - buf0Distance)] == buf[(readPos + len)])) {
        len++;
      }
      this.matchResult.len[(this.matchResult.count - 1)] = len;
      // Even when a short match is already long enough, the position must still be inserted, so
      // skipMatches finishes the tree update before returning.
      if (len >= niceLength) {
        skipMatches(niceLength, currentMatch);
        return this.matchResult;
      }
    }

    // Raising len to 3 means a tree candidate is reported only when it is longer than 3 and longer
    // than every listed match, so lengths in the list strictly increase.
    if (len < 3) {
      len = 3;
    }

    int depth = this.depthLimit;

    // ptr1 and ptr0 start at the new node's own smaller and larger links. Each one then follows
    // the last link written on its side.
    int ptr0 = (this.cyclicPos << 1) + 1;
    int ptr1 = this.cyclicPos << 1;

    // len1 and len0 hold the prefix already shared with the smaller and larger sides. Their
    // minimum is shared by every node below, so byte comparison can start there.
    int len0 = 0;
    int len1 = 0;

    while (true)
    {
      int delta = this.absolutePos - currentMatch;

      // The walk visits at most depthLimit nodes; for example, with 32 it stops after the 32nd
      // node.
      if (depth-- == 0) {
        break;
      }

      // The walk stops on an empty link or on a candidate outside the window. Otherwise the slot
      // is cyclicPos - delta, wrapped around: cyclicPos 1, delta 3 and cyclicSize 10 give slot 8
      // and pair 16.
      if (delta >= this.cyclicSize)
        break;
      // Each tree node has two links, so the slot index is doubled
      int pair = ((delta <= this.cyclicPos) ? this.cyclicPos - delta : this.cyclicPos - delta + this.cyclicSize) << 1;

      int minLen = Math.min(len0, len1);

      if (buf[(readPos + minLen - delta)] == buf[(readPos + minLen)]) {
        while (true) {
          minLen += 1;

          if ((minLen >= matchLengthMax) || (buf[(readPos + minLen - delta)] != buf[(readPos + minLen)])) {
            break;
          }
        }
        if (minLen > len) {
          len = minLen;

          this.matchResult.len[this.matchResult.count] = minLen;
          this.matchResult.dist[this.matchResult.count] = (delta - 1);
          this.matchResult.count += 1;

          // When a match reaches niceLength, the candidate node is replaced: its two subtrees
          // become the new node's subtrees and it leaves the tree.
          if (minLen >= niceLength) {
            this.treeLinks[ptr1] = this.treeLinks[pair];
            this.treeLinks[ptr0] = this.treeLinks[(pair + 1)];
            return this.matchResult;
          }
        }
      }

      // Bytes are compared unsigned. A smaller candidate hangs on the smaller side and the walk
      // continues into its larger child; the else branch mirrors this.
      if ((buf[(readPos + minLen - delta)] & 0xFF) < (buf[(readPos + minLen)] & 0xFF))
      {
        this.treeLinks[ptr1] = currentMatch;
        ptr1 = pair + 1;
        currentMatch = this.treeLinks[ptr1];
        len1 = minLen;
      }
      else {
        this.treeLinks[ptr0] = currentMatch;
        ptr0 = pair;
        currentMatch = this.treeLinks[ptr0];
        len0 = minLen;
      }
    }

    // Writing zero closes the two links still open, so the new node's subtrees end there.
    this.treeLinks[ptr0] = 0;
    this.treeLinks[ptr1] = 0;

    return this.matchResult;
  }

  /**
   * Inserts len positions into the tree without collecting matches.
   */
  @Override
  public void skip(int len)
  {
    // A position with avail zero still uses up one of the len iterations.
    while (len-- > 0)
    {
      int niceLength = this.niceLen;

      int avail = hashAndAdvance();

      if (avail < niceLength) {
        if (avail == 0) {
          continue;
        }

        niceLength = avail;
      }

      this.hashChain.calcHashes(buf, readPos);

      int currentMatch = this.hashChain.getHash4Pos();
      this.hashChain.update(this.absolutePos);

      skipMatches(niceLength, currentMatch);
    }
  }

  /**
   * Performs the same tree walk as getMatches but records no match. Comparison is capped at
   * niceLength, and a full-length match replaces the candidate node.
   */
  private void skipMatches(int niceLength, int currentMatch)
  {
    int depth = this.depthLimit;

    int ptr0 = (this.cyclicPos << 1) + 1;
    int ptr1 = this.cyclicPos << 1;

    int len0 = 0;
    int len1 = 0;

    while (true)
    {
      int delta = this.absolutePos - currentMatch;

      if (depth-- == 0) {
        break;
      }

      if (delta >= this.cyclicSize)
        break;
      int pair = ((delta <= this.cyclicPos) ? this.cyclicPos - delta : this.cyclicPos - delta + this.cyclicSize) << 1;

      int minLen = Math.min(len0, len1);

      if (buf[(readPos + minLen - delta)] == buf[(readPos + minLen)]) {
        while (true) {
          minLen += 1;

          if ((minLen == niceLength) || (buf[(readPos + minLen - delta)] != buf[(readPos + minLen)])) {
            break;
          }
        }
        if (minLen == niceLength) {
          this.treeLinks[ptr1] = this.treeLinks[pair];
          this.treeLinks[ptr0] = this.treeLinks[(pair + 1)];
          return;
        }
      }
      if ((buf[(readPos + minLen - delta)] & 0xFF) < (buf[(readPos + minLen)] & 0xFF))
      {
        this.treeLinks[ptr1] = currentMatch;
        ptr1 = pair + 1;
        currentMatch = this.treeLinks[ptr1];
        len1 = minLen;
      }
      else
      {
        this.treeLinks[ptr0] = currentMatch;
        ptr0 = pair;
        currentMatch = this.treeLinks[ptr0];
        len0 = minLen;
      }
    }

    this.treeLinks[ptr0] = 0;
    this.treeLinks[ptr1] = 0;
  }
}
