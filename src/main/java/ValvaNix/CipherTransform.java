package ValvaNix;

import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.modes.GCMBlockCipher;
import org.bouncycastle.crypto.modes.GCMModeCipher;
import org.bouncycastle.crypto.params.AEADParameters;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * One direction of an AES cipher. Mode 1 is GCM, whose tag follows the ciphertext; GCM needs no
 * padding. The IV must have the spec's size in bytes, and the key an AES size.
 */
public abstract class CipherTransform {
  /**
   * One cipher per object, initialized once by the constructor.
   */
  private final GCMModeCipher cipher = GCMBlockCipher.newInstance(AESEngine.newInstance());

  protected CipherTransform(boolean encrypt, byte[] iv, byte[] key, int mode, int padding,
      int ivSize, int tagBits) throws CryptoException {
    if (mode != 1) {
      throw new CryptoException("Unsupported cipher mode " + mode);
    }
    // ivSize is counted in bytes, unlike tagBits.
    if (iv == null || iv.length != ivSize) {
      throw new CryptoException("Illegal IV size: the cipher needs " + ivSize + " bytes");
    }
    try {
      // AEADParameters takes the tag length in bits, for example 128.
      cipher.init(encrypt, new AEADParameters(new KeyParameter(key), tagBits, iv));
    } catch (IllegalArgumentException e) {
      throw new CryptoException("Illegal key or tag: " + e.getMessage(), e);
    }
  }

  /** Encrypts or decrypts all of data; decryption checks the tag. */
  public byte[] transform(byte[] data) throws CryptoException {
    // Encryption output is the data plus the tag; decryption output is the data minus the tag.
    byte[] out = new byte[cipher.getOutputSize(data.length)];
    try {
      int count = cipher.processBytes(data, 0, data.length, out, 0);
      // When decrypting, the tag is checked here, and a mismatch raises
      // InvalidCipherTextException.
      cipher.doFinal(out, count);
      return out;
    } catch (InvalidCipherTextException e) {
      throw new CryptoException("The data does not match its tag", e);
    }
  }
}
