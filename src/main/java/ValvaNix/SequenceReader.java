package ValvaNix;

/**
 * Reads a SEQUENCE, kept as its content.
 */
class SequenceReader extends Asn1Object {
  SequenceReader() {
    // 0x30: universal tag 16 (SEQUENCE) with the constructed bit set.
    tag = 48;
  }
}
