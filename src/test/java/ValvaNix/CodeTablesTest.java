package ValvaNix;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import org.bouncycastle.crypto.digests.SHAKEDigest;
import org.bouncycastle.math.ec.rfc7748.X448Field;
import org.bouncycastle.math.ec.rfc8032.Ed448;
import org.junit.jupiter.api.Test;

class CodeTablesTest {
  /**
   * Modulus for the signature scalar S in isMultiple.
   */
  private static final BigInteger L = BigInteger.ONE.shiftLeft(446).subtract(
      new BigInteger("13818066809895115352007386748515426880336692474882178609894547503885"));

  @Test
  void tablesHoldMultiplesOfTheBasePoint() throws Exception {
    CodeTables.initSeeds();
    CodeTables.initBlocks();
    CodeTables.initCells();

    // block i of group g is 2^(56g) * sum of +-2^(14j), j < 4: the sign of j < 3 is bit j of i
    for (int i = 0; i < CodeTables.blocks.length; i++) {
      BigInteger k = BigInteger.ZERO;
      for (int j = 0; j < 4; j++) {
        BigInteger term = BigInteger.ONE.shiftLeft(14 * j);
        // Example: i = 5 (bits 101) gives k = 1 - 2^14 + 2^28 + 2^42 in group 0. Eight blocks make
        // a group (i >> 3).
        k = j == 3 || (i >> j & 1) == 1 ? k.add(term) : k.subtract(term);
      }
      Block b = CodeTables.blocks[i];
      assertTrue(isMultiple(b.x, b.y, k.shiftLeft(56 * (i >> 3))), "block " + i);
      int[] dxy = X448Field.create();
      X448Field.mul(b.x, b.y, dxy);
      X448Field.mul(dxy, 39081, dxy);
      X448Field.negate(dxy, dxy);
      X448Field.normalize(dxy);
      // z must hold exactly the normalized product -39081 * x * y.
      assertArrayEquals(dxy, b.z);
    }
    // cells[i] must be 2^i times the base point; the first, second and last are checked.
    for (int i : new int[] {0, 1, 447}) {
      assertTrue(isMultiple(CodeTables.cells[i].x, CodeTables.cells[i].y, BigInteger.ONE.shiftLeft(i)), "cell " + i);
    }
    // Shows that isMultiple can also say no.
    assertFalse(isMultiple(CodeTables.cells[1].x, CodeTables.cells[1].y, BigInteger.ONE));

    // the low half of tableWords is the even one of (2^448 - 1) mod L and that plus L
    BigInteger adjustment = BigInteger.ZERO;
    // Words 0 to 13 are read as a little-endian 448-bit number.
    for (int i = 13; i >= 0; i--) {
      adjustment = adjustment.shiftLeft(32).or(BigInteger.valueOf(CodeTables.tableWords[i] & 0xffffffffL));
    }
    assertEquals(BigInteger.ONE.shiftLeft(448).subtract(BigInteger.ONE).mod(L), adjustment.mod(L));
    assertFalse(adjustment.testBit(0));
  }

  /**
   * Whether (x, y) is k times the base point, by Ed448's verification of a signature made for the key
   * A = (x, y) = kB with R = A, which holds only if S*B = (1 + h)*A for S = (1 + h)*k.
   */
  private static boolean isMultiple(int[] x, int[] y, BigInteger k) {
    int[] nx = X448Field.create();
    int[] ny = X448Field.create();
    X448Field.copy(x, 0, nx, 0);
    X448Field.copy(y, 0, ny, 0);
    X448Field.normalize(nx);
    X448Field.normalize(ny);
    byte[] point = new byte[57];
    X448Field.encode(ny, point, 0);
    // Encodes y little-endian in 56 bytes; the top bit of byte 56 carries the low bit of x.
    point[56] = (byte) ((nx[0] & 1) << 7);

    SHAKEDigest shake = new SHAKEDigest(256);
    // The two trailing zeros are the flag and the context length, matching the empty context given
    // to verify.
    byte[] dom = {'S', 'i', 'g', 'E', 'd', '4', '4', '8', 0, 0};
    shake.update(dom, 0, dom.length);
    shake.update(point, 0, 57);
    // The point goes in twice, as R and as A, followed by an empty message.
    shake.update(point, 0, 57);
    byte[] h = new byte[114];
    shake.doFinal(h, 0, h.length);
    BigInteger s = littleEndian(h).add(BigInteger.ONE).multiply(k).mod(L);

    byte[] signature = new byte[114];
    System.arraycopy(point, 0, signature, 0, 57);
    byte[] sBytes = s.toByteArray();
    // toByteArray is big-endian and may add a sign byte. Reversing it makes S little-endian, and s
    // < L keeps it inside 57 bytes.
    for (int i = 0; i < sBytes.length && i < 57; i++) {
      signature[57 + i] = sBytes[sBytes.length - 1 - i];
    }
    return Ed448.verify(signature, 0, point, 0, new byte[0], new byte[0], 0, 0);
  }

  private static BigInteger littleEndian(byte[] bytes) {
    byte[] big = new byte[bytes.length];
    for (int i = 0; i < bytes.length; i++) {
      big[i] = bytes[bytes.length - 1 - i];
    }
    return new BigInteger(1, big);
  }
}
