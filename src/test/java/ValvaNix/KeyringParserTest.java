/*
 * Builds keybox files in memory around a freshly generated RSA OpenPGP key, reads them with
 * KeyringParser, and checks the keys it returns. Checksum failures go to the LogListener and are
 * collected in errors while parsing goes on. Structural damage such as a wrong magic, a truncated
 * box or a zero blob length throws SigningException instead. A stored GnuPG keybox with ECC keys
 * and the lookup of a keybox under a home directory are also checked.
 */
package ValvaNix;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import org.bouncycastle.bcpg.HashAlgorithmTags;
import org.bouncycastle.bcpg.PublicKeyAlgorithmTags;
import org.bouncycastle.bcpg.PublicKeyPacket;
import org.bouncycastle.crypto.generators.RSAKeyPairGenerator;
import org.bouncycastle.crypto.params.RSAKeyGenerationParameters;
import org.bouncycastle.openpgp.PGPKeyPair;
import org.bouncycastle.openpgp.PGPKeyRingGenerator;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.openpgp.operator.bc.BcPGPContentSignerBuilder;
import org.bouncycastle.openpgp.operator.bc.BcPGPDigestCalculatorProvider;
import org.bouncycastle.openpgp.operator.bc.BcPGPKeyPair;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class KeyringParserTest {
  /**
   * JUnit creates a new instance for each test, so every test starts with an empty list shared by
   * all parsers it makes.
   */
  private final List<String> errors = new ArrayList<>();

  private KeyringParser parser() {
    KeyringParser parser = new KeyringParser();
    parser.setListener(new LogListener() {
      // Each error is recorded as "code message", so tests can match on the code prefix.
      public void error(int code, String message) {
        errors.add(code + " " + message);
      }

      public void info(String message) {
      }

      public boolean isEnabled(int level) {
        return true;
      }
    });
    return parser;
  }

  /**
   * A 1024-bit RSA key with exponent 65537 is enough here and keeps generation quick. Only the
   * master public key of the generated ring is returned.
   */
  private static PGPPublicKey generateKey() throws Exception {
    RSAKeyPairGenerator generator = new RSAKeyPairGenerator();
    generator.init(new RSAKeyGenerationParameters(BigInteger.valueOf(65537), new SecureRandom(), 1024, 80));
    PGPKeyPair pair = new BcPGPKeyPair(PublicKeyPacket.VERSION_4, PublicKeyAlgorithmTags.RSA_GENERAL, generator.generateKeyPair(), new Date());
    PGPKeyRingGenerator rings = new PGPKeyRingGenerator(PGPSignature.POSITIVE_CERTIFICATION, pair,
        "Test <test@example.org>", new BcPGPDigestCalculatorProvider().get(HashAlgorithmTags.SHA1), null, null,
        new BcPGPContentSignerBuilder(pair.getPublicKey().getAlgorithm(), HashAlgorithmTags.SHA256), null);
    return rings.generatePublicKeyRing().getPublicKey();
  }

  /** A keybox: the first blob, then one OpenPGP blob per form of checksum (SHA-1, or 0000 and MD5). */
  private static byte[] keybox(PGPPublicKey key, String... checksums) throws Exception {
    ByteArrayOutputStream box = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(box);
    // The first blob is 32 bytes: this 4-byte length, 8 header bytes and 20 zeros. This puts the
    // magic at offset 8 and the next blob's length at offset 32.
    out.writeInt(32);
    out.write(new byte[] {1, 1, 0, 0, 'K', 'B', 'X', 'f'});
    out.write(new byte[20]);
    byte[] keyBlock = key.getEncoded();
    for (String checksum : checksums) {
      ByteArrayOutputStream blob = new ByteArrayOutputStream();
      DataOutputStream b = new DataOutputStream(blob);
      // The length is the 78-byte header, then the key block, then the 20-byte checksum. The
      // header adds up as 16 + 2 + 2 + 28 for the key entry + 4 + 2 + 2 + 2 + 2 + 20 = 78.
      b.writeInt(78 + keyBlock.length + 20);
      b.write(new byte[] {2, 1, 0, 0});
      b.writeInt(78);                                   // data offset
      b.writeInt(keyBlock.length);
      b.writeShort(1);                                  // one key of 28 bytes
      b.writeShort(28);
      b.write(key.getFingerprint());
      b.writeInt(32);                                   // key id: the fingerprint's last 8 bytes
      b.writeInt(0);                                    // key flags, reserved
      b.writeShort(0);                                  // serial number
      b.writeShort(0);                                  // no uids
      b.writeShort(12);
      b.writeShort(0);                                  // no signatures
      b.writeShort(4);
      b.write(new byte[20]);                            // trust, reserved, times, reserved size 0
      b.write(keyBlock);
      // The digest covers every byte of the blob written so far, that is everything before the
      // checksum.
      byte[] digest = MessageDigest.getInstance(checksum).digest(blob.toByteArray());
      // SHA-1 fills all 20 bytes. MD5's 16 bytes get 20 - 16 = 4 zero bytes in front.
      b.write(new byte[20 - digest.length]);
      b.write(digest);
      out.write(blob.toByteArray());
    }
    return box.toByteArray();
  }

  @Test
  void parsesKeyboxIntoOpenPgpKeys() throws Exception {
    PGPPublicKey key = generateKey();
    KeyringParser parser = parser();
    parser.parse(keybox(key, "SHA-1", "MD5"));

    assertEquals(List.of(), errors);
    // Both blobs carry the same key, so two keys with one fingerprint are expected.
    assertEquals(2, parser.getKeys().size());
    for (Object read : parser.getKeys()) {
      assertArrayEquals(key.getFingerprint(), ((PGPPublicKey) read).getFingerprint());
    }
  }

  @Test
  void parsesGnuPgKeyboxWithEccKeys() throws Exception {
    // Made with gpg --quick-gen-key: an ed25519 key with a cv25519 subkey, and a nistp256 key.
    KeyringParser parser = parser();
    parser.parse(getClass().getResourceAsStream("/pubring.kbx").readAllBytes());

    assertEquals(List.of(), errors);
    List<String> fingerprints = new ArrayList<>();
    for (Object read : parser.getKeys()) {
      fingerprints.add(org.bouncycastle.util.encoders.Hex.toHexString(((PGPPublicKey) read).getFingerprint()).toUpperCase());
    }
    assertEquals(3, fingerprints.size());
    // Only two of the three fingerprints are listed, so the third key is checked by count alone.
    assertTrue(fingerprints.containsAll(List.of("BD3890556D93DB174B6497476EFE85492F24652E", "77D51375DB81490D778130CDBB4B1074C598BDAC")), fingerprints.toString());
  }

  @Test
  void findsKeyboxOfGnuPgHome(@TempDir Path home) throws Exception {
    // Both a home directory and a direct file path are accepted. Both give false until pubring.kbx
    // exists, and an empty file is enough for true.
    assertFalse(KeyringParser.keyringExists(home.toString()));
    assertFalse(KeyringParser.keyringExists(home.resolve("pubring.kbx").toString()));
    Files.write(home.resolve("pubring.kbx"), new byte[0]);
    assertTrue(KeyringParser.keyringExists(home.toString()));
    assertTrue(KeyringParser.keyringExists(home.resolve("pubring.kbx").toString()));
  }

  @Test
  void badKeyboxesAreRefusedOrReported() throws Exception {
    byte[] box = keybox(generateKey(), "SHA-1");

    byte[] badChecksum = box.clone();
    // Flipping the last byte breaks the SHA-1 checksum. The blob is then skipped, and error 147 is
    // reported instead of an exception.
    badChecksum[box.length - 1] ^= 1;
    KeyringParser parser = parser();
    parser.parse(badChecksum);
    assertEquals(0, parser.getKeys().size());
    assertEquals(1, errors.size());
    assertTrue(errors.get(0).startsWith("147 "), errors.get(0));

    byte[] badMagic = box.clone();
    // Offset 8 is the first magic byte of the first blob, so changing its case makes the box
    // invalid.
    badMagic[8] = 'k';
    assertThrows(SigningException.class, () -> parser().parse(badMagic));
    assertThrows(SigningException.class, () -> parser().parse(Arrays.copyOf(box, box.length - 1)));
    byte[] zeroLength = box.clone();
    // Bytes 32 to 35 are the second blob's length field. The preemptive 5-second limit makes a
    // parse that never returns fail the test instead of hanging it.
    Arrays.fill(zeroLength, 32, 36, (byte) 0);
    assertTimeoutPreemptively(Duration.ofSeconds(5), () -> assertThrows(SigningException.class, () -> parser().parse(zeroLength)));
  }
}
