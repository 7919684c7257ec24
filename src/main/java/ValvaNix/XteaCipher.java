/*
 * Encrypts and decrypts one 8-byte block in place with XTEA. loadKey unpacks a 16-byte key into
 * four big-endian ints. encipher and decipher each read the block as two big-endian ints, run the
 * given number of rounds, and write the halves back. decipher restores the block only when given
 * the same key array and round count that encipher used.
 */
package ValvaNix;

/**
 * XTEA block cipher working on 64-bit blocks with a 128-bit key.
 */
public class XteaCipher extends BaseCipher {
  /**
   * Each shifted byte is masked so that sign extension of a negative byte cannot set higher bits.
   */
  private static int readInt(final byte[] data, final int offset) {
    return (data[offset] << 24) & 0xFF000000 | (data[offset + 1] << 16) & 0xFF0000
        | (data[offset + 2] << 8) & 0xFF00 | data[offset + 3] & 0xFF;
  }

  private static void writeInt(final int value, final byte[] data, final int offset) {
    data[offset] = (byte) (value >>> 24);
    data[offset + 1] = (byte) (value >>> 16);
    data[offset + 2] = (byte) (value >>> 8);
    data[offset + 3] = (byte) value;
  }

  static void loadKey(final byte[] source, final int[] target) {
    for (int index = 0; index < 4; index++) {
      target[index] = readInt(source, index * 4);
    }
  }

  static void encipher(final byte[] data, final int[] key, final int rounds) {
    int delta = 0x9E3779B9;
    int sum = 0;
    int left = readInt(data, 0);
    int right = readInt(data, 4);
    int round = 0;
    while (round < rounds) {
      left += (((right << 4) ^ (right >>> 5)) + right) ^ (sum + key[sum & 3]);
      sum += delta;
      right += (((left << 4) ^ (left >>> 5)) + left) ^ (sum + key[(sum >>> 11) & 3]);
      round++;
    }
    writeInt(left, data, 0);
    writeInt(right, data, 4);
  }

  static void decipher(final byte[] data, final int[] key, final int rounds) {
    int delta = 0x9E3779B9;
    // sum starts at delta times rounds, the value encipher ends with; for 32 rounds that product
    // wraps to 0xC6EF3720 in 32-bit arithmetic.
    int sum = rounds == 32 ? 0xC6EF3720 : delta * rounds;
    int left = readInt(data, 0);
    int right = readInt(data, 4);
    int round = 0;
    while (round < rounds) {
      // Undoes the rounds in reverse order, so right is restored before left and sum steps down
      // between the two halves.
      right -= (((left << 4) ^ (left >>> 5)) + left) ^ (sum + key[(sum >>> 11) & 3]);
      sum -= delta;
      left -= (((right << 4) ^ (right >>> 5)) + right) ^ (sum + key[sum & 3]);
      round++;
    }
    writeInt(left, data, 0);
    writeInt(right, data, 4);
  }
}
