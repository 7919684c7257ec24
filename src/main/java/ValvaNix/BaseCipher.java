package ValvaNix;

/**
 * The base of the package's block ciphers, which work on a block in place.
 */
abstract class BaseCipher {
}
