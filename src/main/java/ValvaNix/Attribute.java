package ValvaNix;

/**
 * A PKCS#9 attribute: its type and set of values.
 */
class Attribute extends Asn1Object {
  public ObjectId type = new ObjectId();
  public ValueSet values = new ValueSet();

  Attribute() {
    tag = 48;
  }

  @Override
  protected int decode(byte[] data, int offset) {
    // The type comes first, then the value set. Anything after them fails finish().
    return finish(data, values.read(data, type.read(data, offset)));
  }
}
