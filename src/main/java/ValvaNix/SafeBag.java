/*
 * Decodes a SafeBag sequence: the bag type's OID first, then the explicit value that follows,
 * decoded by that OID into bagType, and then, when present, a SET (tag 0x31) of attributes.
 */
package ValvaNix;

import java.util.Vector;

/**
 * A PKCS#12 SafeBag: the bag's value, typed by its OID, and its attributes.
 */
class SafeBag extends Asn1Object {
  public Asn1Field<Asn1Object> bagType = new Asn1Field<>(null);
  public Asn1Field<Vector<Attribute>> bagAttributes = new Asn1Field<>(new Vector<>());

  SafeBag() {
    tag = 48;
  }

  @Override
  protected int decode(byte[] data, int offset) {
    ObjectId id = new ObjectId();
    offset = readExplicit(data, id.read(data, offset), bagType, id.oid);
    if (hasTag(data, offset)) {
      ApplicationException set = new ApplicationException();
      set.tag = 0x31;
      offset = set.read(data, offset);
      // The attributes are read from the start of the SET's content into the vector that
      // bagAttributes already holds.
      readElements(set.content, 0, Attribute::new, bagAttributes.value);
    }
    return finish(data, offset);
  }
}
