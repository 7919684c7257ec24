package ValvaNix;

/**
 * PBES2 parameters: the key derivation (PBKDF2) and the encryption scheme.
 */
class Pbes2Params extends Asn1Object {
  public PbeParams kdf;
  public AlgorithmIdentifier scheme = new AlgorithmIdentifier();

  Pbes2Params() {
    tag = 48;
  }

  @Override
  protected int decode(byte[] data, int offset) {
    AlgorithmIdentifier derivation = new AlgorithmIdentifier();
    offset = derivation.read(data, offset);
    // The derivation's parameters must have been read as PbeParams, or the cast throws.
    kdf = (PbeParams) derivation.params;
    // The encryption scheme is read after the derivation.
    return finish(data, scheme.read(data, offset));
  }
}
