package ValvaNix;

/**
 * Reads the GeneralizedTime of a time-stamp token's TSTInfo.
 */
class ExtensionReader extends Asn1Object {
  ExtensionReader() {
    // 24 is the universal tag of GeneralizedTime.
    tag = 24;
  }
}
