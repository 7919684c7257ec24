/*
 * Decodes an ASN.1 SET OF into child objects kept in order, read back by position with value.
 */
package ValvaNix;

import java.util.Vector;

/**
 * A SET OF values of any type.
 */
class ValueSet extends Asn1Object {
  private final Vector<Asn1Object> values = new Vector<>();

  ValueSet() {
    // 0x31 is the DER tag of a constructed SET.
    tag = 0x31;
  }

  @Override
  protected int decode(byte[] data, int offset) {
    return readElements(data, offset, ApplicationException::new, values);
  }

  public Asn1Object value(int index) {
    return values.get(index);
  }
}
