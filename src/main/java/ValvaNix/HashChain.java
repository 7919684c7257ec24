package ValvaNix;

/**
 * Heads for the 2-, 3- and 4-byte prefixes: each table holds the last position whose prefix hashed
 * to that slot. The low bits mix in the second and third byte unchanged, so two positions with the
 * same first byte and the same 2- (3-) byte hash share their first 2 (3) bytes.
 */
final class HashChain
{
  private static final int[] MIX = new int[256];

  static {
    for (int i = 0; i < 256; i++) {
      // Spreads each byte value over the whole int, so one byte moves high bits as well as low
      // ones.
      MIX[i] = i * 0x9E3779B1;
    }
  }

  private final int[] hash2Table = new int[1 << 10];
  private final int[] hash3Table = new int[1 << 16];
  private final int[] hash4Table;
  private final int hash4Mask;
  private int hash2Value;
  private int hash3Value;
  private int hash4Value;

  HashChain(int size)
  {
    // A power of two near half the dictionary size, from 2^16 to 2^24 slots.
    int slots = Math.min(Integer.highestOneBit(Math.max(size >>> 1, 1 << 16)), 1 << 24);
    // E.g. a 1 MiB dictionary gives 2^19 slots; 64 MiB gives 2^25, capped to 2^24.
    this.hash4Table = new int[slots];
    this.hash4Mask = slots - 1;
  }

  /**
   * Reads buf[off] to buf[off + 3], so 4 bytes must follow off.
   */
  void calcHashes(byte[] buf, int off)
  {
    int h = MIX[buf[off] & 0xFF] ^ (buf[off + 1] & 0xFF);
    // 10 bits for the 1 << 10 table.
    this.hash2Value = h & 0x3FF;
    h ^= (buf[off + 2] & 0xFF) << 8;
    // 16 bits for the 1 << 16 table.
    this.hash3Value = h & 0xFFFF;
    h ^= MIX[buf[off + 3] & 0xFF] << 5;
    this.hash4Value = h & this.hash4Mask;
  }

  int getHash2Pos()
  {
    return this.hash2Table[this.hash2Value];
  }

  int getHash3Pos()
  {
    return this.hash3Table[this.hash3Value];
  }

  int getHash4Pos()
  {
    return this.hash4Table[this.hash4Value];
  }

  /**
   * Call after reading the heads, so they give the earlier position and pos becomes the newest.
   */
  void update(int pos)
  {
    this.hash2Table[this.hash2Value] = pos;
    this.hash3Table[this.hash3Value] = pos;
    this.hash4Table[this.hash4Value] = pos;
  }

  void normalize(int offset)
  {
    MatchFinderBase.normalize(this.hash2Table, offset);
    MatchFinderBase.normalize(this.hash3Table, offset);
    MatchFinderBase.normalize(this.hash4Table, offset);
  }
}
