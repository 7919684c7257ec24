package ValvaNix;

/**
 * Reads a context-specific constructed [1] value.
 */
class ContextOneReader extends Asn1Object {
  ContextOneReader() {
    // 0xa1 is context class 0x80, plus constructed 0x20, plus number 1.
    tag = 0xa1;
  }
}
