package ValvaNix;

/**
 * A key share or its group is not valid.
 */
class ShareException extends RuntimeException {
	ShareException(String message) {
		// Unchecked, so it passes up through methods without a throws clause.
		super(message);
	}
}
