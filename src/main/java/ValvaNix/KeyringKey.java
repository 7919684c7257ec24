package ValvaNix;

import java.util.Arrays;

/**
 * A key listed in a keybox blob: its fingerprint, key id and flags.
 */
class KeyringKey {
	byte[] fingerprint;
	byte[] keyId;
	int flags;

	void init(byte[] fingerprint, int length, ByteString keyId, int flags) {
		// Keeps the first length bytes; a length beyond the array pads with zeros.
		this.fingerprint = Arrays.copyOf(fingerprint, length);
		this.keyId = keyId.bytes();
		this.flags = flags;
	}
}
