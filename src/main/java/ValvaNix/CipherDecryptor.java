package ValvaNix;

/**
 * Decrypts with the settings of a CipherSpec.
 */
public class CipherDecryptor extends CipherTransform {
  public CipherDecryptor(byte[] iv, byte[] key, int mode, int padding, int ivSize, int tagBits)
      throws CryptoException {
    // false selects decryption, in which CipherTransform checks the GCM tag.
    super(false, iv, key, mode, padding, ivSize, tagBits);
  }
}
