package ValvaNix;

import java.util.Vector;

/**
 * Reads a PKCS#12 authenticated safe: a sequence of ContentInfo values.
 */
class SafeContentsParser extends Asn1Object {
  public Vector<SafeBagEntry> bags = new Vector<>();

  SafeContentsParser() {
    tag = 48;
  }

  @Override
  protected int decode(byte[] data, int offset) {
    // Every element of the sequence is read as a SafeBagEntry into bags.
    return readElements(data, offset, SafeBagEntry::new, bags);
  }
}
