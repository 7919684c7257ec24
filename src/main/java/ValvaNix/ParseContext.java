package ValvaNix;

/**
 * The state a generic EDI reader keeps for the transaction it reads.
 */
class ParseContext {
}
