package ValvaNix;

/**
 * A PKCS#7 EncryptedContentInfo: content type, encryption algorithm and the encrypted octets.
 */
class EncryptedContentInfo extends Asn1Object {
  public AlgorithmIdentifier algorithm = new AlgorithmIdentifier();
  public OctetValue encryptedContent = new OctetValue();

  EncryptedContentInfo() {
    tag = 48;
  }

  @Override
  protected int decode(byte[] data, int offset) {
    // Reads the content type OID and discards it.
    offset = new ObjectId().read(data, offset);
    offset = algorithm.read(data, offset);
    return finish(data, encryptedContent.read(data, offset));
  }
}
