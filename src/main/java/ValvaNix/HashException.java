package ValvaNix;

/**
 * A message digest could not be computed.
 */
class HashException extends CryptoException {
	/**
	 * Thrown by Hasher for an algorithm name the JDK does not know.
	 */
	HashException(String message) {
		super(message);
	}
}
