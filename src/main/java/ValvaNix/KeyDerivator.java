/*
 * Each derive call builds a new generator from the digest name, password and salt set beforehand,
 * so all three setters must run first. Lengths are given in bytes and passed on as bits.
 */
package ValvaNix;

import org.bouncycastle.crypto.PBEParametersGenerator;
import org.bouncycastle.crypto.generators.PKCS12ParametersGenerator;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.jcajce.provider.util.DigestFactory;

/**
 * The PKCS#12 key derivation (RFC 7292, appendix B) of keys and IVs from a password.
 */
class KeyDerivator {
  private byte[] salt;
  private String digest;
  private String password;

  public void setSalt(byte[] salt) {
    this.salt = salt;
  }

  public void setDigest(String digest) {
    this.digest = digest;
  }

  public void setPassword(String password) {
    this.password = password;
  }

  public byte[] deriveKey(int iterations, int length) {
    return ((KeyParameter) generator(iterations).generateDerivedParameters(length * 8)).getKey();
  }

  public byte[] deriveIv(int iterations, int length) {
    // Asks for a one-byte key along with the IV and keeps only the IV.
    return ((ParametersWithIV) generator(iterations).generateDerivedParameters(8, length * 8)).getIV();
  }

  private PKCS12ParametersGenerator generator(int iterations) {
    PKCS12ParametersGenerator generator = new PKCS12ParametersGenerator(DigestFactory.getDigest(digest));
    // The password is encoded as big-endian UTF-16 ending in two zero bytes, as PKCS#12 requires.
    generator.init(PBEParametersGenerator.PKCS12PasswordToBytes(password.toCharArray()), salt, iterations);
    return generator;
  }
}
