package ValvaNix;

/**
 * Reads a context-specific constructed [0] value.
 */
class ContextZeroReader extends Asn1Object {
  ContextZeroReader() {
    // 0xa0 is context class 0x80, plus constructed 0x20, plus number 0.
    tag = 0xa0;
  }
}
