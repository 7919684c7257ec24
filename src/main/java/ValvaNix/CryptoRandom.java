/*
 * Fills fresh arrays from one SecureRandom that every caller shares; a count of zero gives an
 * empty array.
 */
package ValvaNix;

import java.security.SecureRandom;

/**
 * Random bytes for keys and nonces.
 */
public final class CryptoRandom {
  private static final SecureRandom RANDOM = new SecureRandom();

  private CryptoRandom() {
  }

  public static byte[] generate(int count) {
    byte[] bytes = new byte[count];
    RANDOM.nextBytes(bytes);
    return bytes;
  }
}
