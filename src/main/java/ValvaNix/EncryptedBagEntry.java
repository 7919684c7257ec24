package ValvaNix;

/**
 * A PKCS#7 EncryptedData: its version and encrypted content.
 */
class EncryptedBagEntry extends Asn1Object {
  public EncryptedContentInfo encryptedData = new EncryptedContentInfo();

  EncryptedBagEntry() {
    tag = 48;
  }

  @Override
  protected int decode(byte[] data, int offset) {
    // Reads the EncryptedData version and discards it.
    offset = new IntegerReader().read(data, offset);
    return finish(data, encryptedData.read(data, offset));
  }
}
