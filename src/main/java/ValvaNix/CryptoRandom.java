package ValvaNix;

import java.security.SecureRandom;

/**
 * Random bytes for keys, nonces and tickets, from a SecureRandom.
 */
class CryptoRandom {
	private static final SecureRandom RANDOM = new SecureRandom();

	static byte[] generate(int count) {
		byte[] result = new byte[count];
		RANDOM.nextBytes(result);
		return result;
	}
}
