package ValvaNix;

/**
 * A PKCS#8 EncryptedPrivateKeyInfo: the encryption algorithm and, as content, the encrypted key.
 */
class ContentInfo extends Asn1Object {
  public AlgorithmIdentifier algorithm = new AlgorithmIdentifier();

  ContentInfo() {
    tag = 48;
  }

  @Override
  protected int decode(byte[] data, int offset) {
    // EncryptedPrivateKeyInfo is encryptionAlgorithm then encryptedData, so the algorithm is read
    // first and its end offset starts the octets.
    OctetValue encrypted = new OctetValue();
    offset = finish(data, encrypted.read(data, algorithm.read(data, offset)));
    // The encrypted key octets become this object's content.
    content = encrypted.content;
    return offset;
  }
}
