package ValvaNix;

/**
 * Encrypts with the settings of a CipherSpec.
 */
public class CipherEncryptor extends CipherTransform {
  public CipherEncryptor(byte[] iv, byte[] key, int mode, int padding, int ivSize, int tagBits)
      throws CryptoException {
    // true selects encryption, and the GCM tag follows the ciphertext.
    super(true, iv, key, mode, padding, ivSize, tagBits);
  }
}
