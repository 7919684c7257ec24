package ValvaNix;

import java.io.ByteArrayOutputStream;
import java.util.Vector;

/**
 * An OCTET STRING, also in its implicitly tagged or constructed forms.
 */
class OctetValue extends Asn1Object {
  /** The octets; a constructed value joins the octets of its segments. */
  public byte[] getBytes() {
    // The 0x20 bit marks a constructed encoding. A primitive value is its content as is.
    if ((tag & 0x20) == 0) {
      return content;
    }
    Vector<OctetValue> segments = new Vector<>();
    readElements(content, 0, OctetValue::new, segments);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    for (OctetValue segment : segments) {
      // Segments may be constructed again, so they are joined recursively.
      out.writeBytes(segment.getBytes());
    }
    return out.toByteArray();
  }
}
