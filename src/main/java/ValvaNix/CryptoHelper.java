package ValvaNix;

import org.bouncycastle.crypto.PBEParametersGenerator;
import org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.jcajce.provider.util.DigestFactory;

/**
 * Key helpers of the certificate stores.
 */
final class CryptoHelper {
  private CryptoHelper() {
  }

  /** Sets the key's text. */
  static void setPem(KeyHolder key, String pem) {
    key.pem = pem;
  }

  /**
   * Decrypts PBES2 data (RFC 8018): PBKDF2 with the HMAC named by kdf (e.g. "hmacsha256"), then
   * the CBC cipher named by algorithm. The password is UTF-8, or with bmpPassword a PKCS#12
   * BMPString.
   */
  static byte[] decryptPbes2(byte[] data, String password, String algorithm, byte[] salt,
      boolean bmpPassword, String kdf, int iterations, byte[] iv) {
    // Any name not starting with "AES-" is taken as triple DES.
    String cipher = algorithm.startsWith("AES-") ? "aes" : "tripledes";
    // Reads three digits after "AES-", e.g. "AES-256-CBC" gives 256. Triple DES takes a 24-byte
    // (192-bit) key.
    int keyBits = algorithm.startsWith("AES-") ? Integer.parseInt(algorithm.substring(4, 7)) : 192;
    // Drops the "hmac" prefix, e.g. "hmacsha256" becomes "SHA256".
    PKCS5S2ParametersGenerator generator =
        new PKCS5S2ParametersGenerator(DigestFactory.getDigest(kdf.substring(4).toUpperCase()));
    char[] chars = password.toCharArray();
    // PKCS#12 passwords are BMPString, big-endian UTF-16 with a two-byte zero terminator; PBES2
    // passwords are UTF-8. Mixing them derives a different key.
    generator.init(bmpPassword ? PBEParametersGenerator.PKCS12PasswordToBytes(chars)
        : PBEParametersGenerator.PKCS5PasswordToUTF8Bytes(chars), salt, iterations);
    byte[] key = ((KeyParameter) generator.generateDerivedParameters(keyBits)).getKey();
    try {
      CipherEngine engine = new CipherEngine();
      engine.init(cipher, key, iv, true, 1, 2);
      return engine.process(data, 0, data.length, true);
    } catch (Exception e) {
      throw new PkcsException(e, 271, "Cannot open certificate store: The specified password is not correct.");
    }
  }
}
