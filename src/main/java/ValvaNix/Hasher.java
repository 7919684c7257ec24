package ValvaNix;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Computes a message digest, chosen by its JDK name ("SHA1", "MD5", ...).
 */
class Hasher {
	private MessageDigest digest;

	public void setAlgorithm(String name) throws HashException {
		try {
			// A second call replaces the digest and drops any bytes added so far.
			digest = MessageDigest.getInstance(name);
		} catch (NoSuchAlgorithmException e) {
			throw new HashException("Unknown hash algorithm " + name + ".");
		}
	}

	/** Adds length bytes at offset; callers mark the last part, after which they read digest(). */
	public void update(byte[] data, int offset, int length, boolean last) {
		digest.update(data, offset, length);
	}

	public byte[] digest() {
		// MessageDigest.digest() resets it, so the next update starts a new digest.
		return digest.digest();
	}
}
