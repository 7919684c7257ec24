package ValvaNix;

/**
 * The parameters of a symmetric cipher: legal and chosen sizes, mode, padding, key and IV. A key
 * or IV of a size outside the legal ranges is refused.
 */
public abstract class CipherSpec {
  protected SizeRange[] legalKeySizes;
  protected SizeRange[] legalIvSizes;
  protected int keyBits;
  protected int ivBits;
  protected int tagBits;
  protected int mode;
  protected int padding;
  public byte[] key;
  public byte[] iv;

  public abstract void generateKey() throws CryptoException;

  public abstract void generateNonce() throws CryptoException;

  public abstract CipherTransform createEncryptor(byte[] iv, byte[] key) throws CryptoException;

  public abstract CipherTransform createDecryptor(byte[] iv, byte[] key) throws CryptoException;

  public void setKey(byte[] key) throws CryptoException {
    // The size is checked before the key is stored, so a refused key leaves the previous one.
    keyBits = checkSize(legalKeySizes, key, "key");
    this.key = key;
  }

  public void setIv(byte[] iv) throws CryptoException {
    // The IV is checked the same way, against legalIvSizes.
    ivBits = checkSize(legalIvSizes, iv, "IV");
    this.iv = iv;
  }

  private static int checkSize(SizeRange[] legal, byte[] value, String name) throws CryptoException {
    // Sizes are compared in bits, so a 16-byte key is 128 bits.
    int bits = value.length * 8;
    for (SizeRange range : legal) {
      if (range.contains(bits)) {
        return bits;
      }
    }
    throw new CryptoException("Illegal " + name + " size: " + bits + " bits");
  }
}
