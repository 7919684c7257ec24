package ValvaNix;

/**
 * Reads an INTEGER.
 */
class IntegerReader extends Asn1Object {
  IntegerReader() {
    // 2 is the universal tag number of INTEGER.
    tag = 2;
  }
}
