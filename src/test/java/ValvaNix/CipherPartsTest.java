/*
 * Exercises the cipher parts one at a time: AesCipherSpec key and nonce handling with
 * authenticated encryption, the XteaCipher round functions applied in place to an 8-byte block,
 * and the text fields of SignedInfoBuilder with its two reset levels.
 */
package ValvaNix;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;
import org.bouncycastle.util.encoders.Hex;
import org.junit.jupiter.api.Test;

class CipherPartsTest {
  @Test
  void aesSpecEncryptsAndDecryptsWithA64BitTag() throws CryptoException {
    AesCipherSpec spec = new AesCipherSpec();
    spec.generateKey();
    spec.generateNonce();
    byte[] plain = "calendar secret".getBytes(StandardCharsets.UTF_8);
    byte[] sealed = spec.createEncryptor(spec.iv, spec.key).transform(plain);
    // The sealed output is 8 bytes longer than the input, a 64-bit tag: 15 plain bytes give 23.
    assertEquals(plain.length + 8, sealed.length);
    assertArrayEquals(plain, spec.createDecryptor(spec.iv, spec.key).transform(sealed));
    // Flipping one bit of the sealed data makes the tag check fail, which surfaces as
    // CryptoException.
    sealed[0] ^= 1;
    assertThrows(CryptoException.class, () -> spec.createDecryptor(spec.iv, spec.key).transform(sealed));
  }

  @Test
  void aesSpecRefusesIllegalKeyAndIvSizes() throws CryptoException {
    AesCipherSpec spec = new AesCipherSpec();
    // A 24-byte key and a 10-byte IV are both refused by the setters.
    assertThrows(CryptoException.class, () -> spec.setKey(new byte[24]));
    assertThrows(CryptoException.class, () -> spec.setIv(new byte[10]));
    spec.generateKey();
    // createEncryptor checks sizes itself: a 12-byte IV is refused even with a generated key, and
    // so is a 5-byte key next to an 8-byte IV.
    assertThrows(CryptoException.class, () -> spec.createEncryptor(new byte[12], spec.key));
    assertThrows(CryptoException.class, () -> spec.createEncryptor(new byte[8], new byte[5]));
  }

  @Test
  void xteaRoundsMatchThePublishedVectorAndInvert() {
    int[] key = new int[4];
    XteaCipher.loadKey(Hex.decode("000102030405060708090a0b0c0d0e0f"), key);
    byte[] block = Hex.decode("4142434445464748");
    // Both calls change the block in place with the round count given; 32 rounds are compared
    // against a fixed vector.
    XteaCipher.encipher(block, key, 32);
    assertEquals("497df3d072612cb5", Hex.toHexString(block));
    XteaCipher.decipher(block, key, 32);
    assertEquals("4142434445464748", Hex.toHexString(block));

    XteaCipher.loadKey(Hex.decode("0123456789abcdef0123456789abcdef"), key);
    block = Hex.decode("0123456789abcdef");
    // With 16 rounds only the round trip is checked.
    XteaCipher.encipher(block, key, 16);
    XteaCipher.decipher(block, key, 16);
    assertEquals("0123456789abcdef", Hex.toHexString(block));
  }

  @Test
  void signedInfoIsBuiltReadAndReset() {
    SignedInfoBuilder info = new SignedInfoBuilder();
    assertEquals("C14N", info.canonicalizationMethod.text());
    assertEquals("RSA-SHA1", info.signatureMethod.text());
    // appendHex writes bytes 0 to 2 of the array as uppercase hex, so {1, 0xab} becomes 01AB.
    info.digestValue.appendHex(new byte[] {1, (byte) 0xab}, 0, 2);
    info.references.append("<Reference URI=\"#%s\"/>", "body");
    info.pendingIds.add("body");
    info.keyInfo.set("<KeyName>signer</KeyName>");
    info.signatureMethod.set("RSA-SHA256");
    assertEquals("01AB", info.digestValue.text());
    info.transforms.set("<Transform/>");
    assertEquals("<Reference URI=\"#body\"/>", info.references.text());

    // reset(false) clears the per-signature fields and restores signatureMethod to RSA-SHA1, but
    // keeps keyInfo; reset(true) clears keyInfo as well.
    info.reset(false);
    assertEquals("", info.digestValue.text());
    assertEquals("", info.references.text());
    assertEquals("", info.transforms.text());
    assertEquals(0, info.pendingIds.size());
    assertEquals("RSA-SHA1", info.signatureMethod.text());
    assertEquals("<KeyName>signer</KeyName>", info.keyInfo.text());
    info.reset(true);
    assertEquals("", info.keyInfo.text());
  }
}
