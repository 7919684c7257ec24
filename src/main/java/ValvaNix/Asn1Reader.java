package ValvaNix;

import java.io.ByteArrayOutputStream;

/**
 * Reads values from DER in order, or writes values one after another.
 */
class Asn1Reader {
  private final byte[] data;
  private int position;
  private final ByteArrayOutputStream out = new ByteArrayOutputStream();

  Asn1Reader(byte[] data) {
    this.data = data;
  }

  Asn1Reader() {
    this(Constants.EMPTY_BYTES);
  }

  /** Whether the bytes are exactly one well-formed DER value. */
  public static boolean isValid(byte[] data) {
    try {
      // ApplicationException has tag 0, so one value with any tag passes. Trailing bytes fail.
      new ApplicationException().parse(data);
      return true;
    } catch (PkcsException e) {
      return false;
    }
  }

  public byte[] readOctets() {
    OctetValue octets = new OctetValue();
    octets.tag = 4;
    // The reader moves past the OCTET STRING. Another tag throws PkcsException.
    position = octets.read(data, position);
    return octets.content;
  }

  public void write(byte[] content, int tag) {
    out.writeBytes(Asn1Object.tlv(tag, content));
  }

  public byte[] toBytes() {
    return out.toByteArray();
  }
}
