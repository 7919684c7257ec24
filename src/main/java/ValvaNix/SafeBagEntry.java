package ValvaNix;

/**
 * A ContentInfo of a PKCS#12 store: plain data holds its safe contents' DER, encrypted data an
 * encrypted bag.
 */
class SafeBagEntry extends Asn1Object {
  public Asn1Field<Asn1Object> content = new Asn1Field<>(null);
  public byte[] plainBag;
  public EncryptedBagEntry encryptedBag;

  SafeBagEntry() {
    // 48 is the DER tag of a SEQUENCE.
    tag = 48;
  }

  @Override
  protected int decode(byte[] data, int offset) {
    ObjectId type = new ObjectId();
    // The content type OID decides how the explicit content field is decoded.
    offset = readExplicit(data, type.read(data, offset), content, type.oid);
    // Content of neither kind leaves both plainBag and encryptedBag null.
    if (content.value instanceof OctetValue) {
      plainBag = ((OctetValue) content.value).getBytes();
    } else if (content.value instanceof EncryptedBagEntry) {
      encryptedBag = (EncryptedBagEntry) content.value;
    }
    return finish(data, offset);
  }
}
