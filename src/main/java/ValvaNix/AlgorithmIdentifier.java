package ValvaNix;

import java.io.IOException;
import java.util.Arrays;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;

/**
 * An AlgorithmIdentifier: the algorithm's OID and its parameters.
 */
class AlgorithmIdentifier extends Asn1Object {
  public String oid = "";
  /** The decoded parameters of a password-based scheme (PbeParams or Pbes2Params). */
  public Object params;
  /** The encoded parameters (for an encryption scheme, the OCTET STRING of its IV); NULL if new. */
  public byte[] iv = {5, 0};

  /**
   * 48 (0x30) is the SEQUENCE tag, which read() then requires.
   */
  AlgorithmIdentifier() {
    tag = 48;
  }

  @Override
  protected int decode(byte[] data, int offset) {
    ObjectId id = new ObjectId();
    offset = id.read(data, offset);
    oid = id.oid;
    // Everything after the OID is kept as the encoded parameters, whatever their type.
    iv = Arrays.copyOfRange(data, offset, data.length);
    // Any OID not named here leaves params as it was.
    if (oid.equals("1.2.840.113549.1.5.13")) {
      Pbes2Params p = new Pbes2Params();
      p.parse(iv);
      params = p;
    } else if (oid.equals("1.2.840.113549.1.5.12") || oid.startsWith("1.2.840.113549.1.12.1.")) {
      PbeParams p = new PbeParams();
      p.parse(iv);
      params = p;
    }
    // The parameters take the rest of the content, so decoding always ends at its end.
    return data.length;
  }

  @Override
  public byte[] encode() {
    try {
      return tlv(48, new ASN1ObjectIdentifier(oid).getEncoded(), iv);
    } catch (IOException e) {
      throw new PkcsException(e);
    }
  }
}
