package ValvaNix;

/**
 * An ASN.1 value of any type, kept as its tag and content.
 */
class ApplicationException extends Asn1Object {
}
