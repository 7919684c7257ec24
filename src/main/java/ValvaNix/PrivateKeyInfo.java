/*
 * Reads and writes a PKCS#8 private key as a SEQUENCE (tag 48). decode takes, in order, the
 * version INTEGER, the algorithm identifier and the key OCTET STRING, and keeps every byte after
 * them as raw attributes. encode wraps the same parts again and appends those bytes unparsed.
 */
package ValvaNix;

import java.math.BigInteger;
import java.util.Arrays;

/**
 * A PKCS#8 PrivateKeyInfo (OneAsymmetricKey): version, algorithm, key octets, and the encoded
 * attributes and public key that may follow them.
 */
class PrivateKeyInfo extends Asn1Object {
  public Asn1Field<Integer> version = new Asn1Field<>(0);
  public Asn1Field<AlgorithmIdentifier> algorithm = new Asn1Field<>(new AlgorithmIdentifier());
  public OctetValue privateKey = new OctetValue();
  public byte[] attributes;

  PrivateKeyInfo() {
    tag = 48;
  }

  @Override
  protected int decode(byte[] data, int offset) {
    IntegerReader v = new IntegerReader();
    offset = v.read(data, offset);
    version.value = v.getInt();
    offset = algorithm.value.read(data, offset);
    privateKey.tag = 4;
    offset = privateKey.read(data, offset);
    // Everything left in the buffer is taken as attributes, so decode reports the whole array as
    // consumed.
    attributes = Arrays.copyOfRange(data, offset, data.length);
    return data.length;
  }

  @Override
  public byte[] encode() {
    return tlv(48, tlv(2, BigInteger.valueOf(version.value).toByteArray()),
        algorithm.value.encode(), tlv(4, privateKey.content),
        attributes == null ? Constants.EMPTY_BYTES : attributes);
  }
}
