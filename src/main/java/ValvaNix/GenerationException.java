package ValvaNix;

/**
 * A key could not be generated.
 */
class GenerationException extends CryptoException {
	GenerationException(String message) {
		super(message);
	}
}
