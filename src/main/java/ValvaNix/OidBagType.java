package ValvaNix;

/**
 * A PKCS#12 CertBag: the certificate type's OID and the certificate.
 */
class OidBagType extends Asn1Object {
  public ObjectId id = new ObjectId();
  public Asn1Field<Asn1Object> value = new Asn1Field<>(null);

  OidBagType() {
    // 48 (0x30) is a constructed SEQUENCE.
    tag = 48;
  }

  @Override
  protected int decode(byte[] data, int offset) {
    // The OID is read first and passed with the explicit value.
    return finish(data, readExplicit(data, id.read(data, offset), value, id.oid));
  }
}
