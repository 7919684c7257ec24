/*
 * Keeps the bytes given at construction and decodes them as a SEQUENCE (tag 48) when parse() is
 * called; decode collects the child elements in order for getCount and getChild.
 */
package ValvaNix;

import java.util.Vector;

/**
 * Reads a DER SEQUENCE into its child values.
 */
class DerReader extends Asn1Object {
  private final byte[] data;
  private final Vector<Asn1Object> children = new Vector<>();

  DerReader(byte[] data) {
    this.data = data;
    tag = 48;
  }

  public void parse() {
    parse(data);
  }

  @Override
  protected int decode(byte[] data, int offset) {
    return readElements(data, offset, ApplicationException::new, children);
  }

  public int getCount() {
    return children.size();
  }

  public Asn1Object getChild(int index) {
    return children.get(index);
  }
}
