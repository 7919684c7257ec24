package ValvaNix;

/**
 * An error of the key and signature readers. The code is the caller's error number.
 */
class SigningException extends RuntimeException {
	SigningException(int code, String message) {
		// Unchecked, so the readers need no throws clause for it.
		super(message);
	}
}
