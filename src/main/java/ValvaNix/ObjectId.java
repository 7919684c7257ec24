/*
 * Reads an OBJECT IDENTIFIER (tag 6) into its dotted form with Bouncy Castle, and reports all the
 * data as read.
 */
package ValvaNix;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

/**
 * An OBJECT IDENTIFIER in dotted form.
 */
class ObjectId extends Asn1Object {
  public String oid = "";

  ObjectId() {
    tag = 6;
  }

  @Override
  protected int decode(byte[] data, int offset) {
    oid = ASN1ObjectIdentifier.getInstance(encode()).getId();
    return data.length;
  }
}
