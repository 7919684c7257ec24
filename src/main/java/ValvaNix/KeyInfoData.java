package ValvaNix;

/**
 * The KeyInfo text of a signature.
 */
class KeyInfoData extends TextBuilder {
}
