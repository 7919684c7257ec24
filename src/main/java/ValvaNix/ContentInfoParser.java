package ValvaNix;

/**
 * Reads a PKCS#12 PFX: its version, the authenticated safe's ContentInfo, and the MAC data, which
 * is not checked.
 */
class ContentInfoParser extends Asn1Object {
  public SafeBagEntry contentInfo = new SafeBagEntry();

  ContentInfoParser() {
    tag = 48;
  }

  @Override
  protected int decode(byte[] data, int offset) {
    // Reads the PFX version and discards it.
    offset = new IntegerReader().read(data, offset);
    // Stops after the authenticated safe; the MAC data after it is not read here.
    return contentInfo.read(data, offset);
  }
}
