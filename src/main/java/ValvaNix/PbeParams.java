package ValvaNix;

/**
 * The salt and iteration count of a PKCS#12 PBE or a PBKDF2 key derivation, with PBKDF2's
 * pseudo-random function (hmacWithSHA1 when absent).
 */
class PbeParams extends Asn1Object {
  public byte[] salt;
  public int iterations;
  public AlgorithmIdentifier prf = new AlgorithmIdentifier();

  PbeParams() {
    tag = 48;
    // Set before decode, so an encoding without a prf keeps this default.
    prf.oid = "1.2.840.113549.2.7";
  }

  @Override
  protected int decode(byte[] data, int offset) {
    OctetValue s = new OctetValue();
    offset = s.read(data, offset);
    salt = s.content;
    IntegerReader count = new IntegerReader();
    offset = count.read(data, offset);
    iterations = count.getInt();
    // Tag 2 is INTEGER: the optional key length, which is read and dropped.
    if (hasTag(data, offset) && peekTag(data, offset) == 2) {
      // The key length follows from the encryption scheme.
      offset = new IntegerReader().read(data, offset);
    }
    // The prf is read only when another element follows.
    if (hasTag(data, offset)) {
      offset = prf.read(data, offset);
    }
    return finish(data, offset);
  }
}
