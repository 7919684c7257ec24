package ValvaNix;

import java.security.SecureRandom;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.SecretWithEncapsulation;
import org.bouncycastle.pqc.crypto.mlkem.MLKEMExtractor;
import org.bouncycastle.pqc.crypto.mlkem.MLKEMGenerator;
import org.bouncycastle.pqc.crypto.mlkem.MLKEMKeyGenerationParameters;
import org.bouncycastle.pqc.crypto.mlkem.MLKEMKeyPairGenerator;
import org.bouncycastle.pqc.crypto.mlkem.MLKEMParameters;
import org.bouncycastle.pqc.crypto.mlkem.MLKEMPrivateKeyParameters;
import org.bouncycastle.pqc.crypto.mlkem.MLKEMPublicKeyParameters;

/**
 * The ML-KEM part of a hybrid key share (Bouncy Castle's ML-KEM). The side that generated a key pair
 * sends its encapsulation key and reads the peer's ciphertext; the other side reads that key and sends
 * the ciphertext it encapsulates.
 */
class KemShare {
	private MLKEMParameters params;
	private AsymmetricCipherKeyPair keyPair;
	/**
	 * Empty until setBytes runs.
	 */
	private byte[] ciphertext = Constants.EMPTY_BYTES;
	private byte[] secret = Constants.EMPTY_BYTES;

	/** Picks ML-KEM-768 or ML-KEM-1024 by its number. */
	public void setParamId(int paramId) {
		// Any number other than 1024 picks ML-KEM-768.
		params = paramId == 1024 ? MLKEMParameters.ml_kem_1024 : MLKEMParameters.ml_kem_768;
	}

	public void generate() throws GenerationException {
		// setParamId must run first.
		if (params == null)
			throw new GenerationException("No ML-KEM parameter set is chosen.");
		MLKEMKeyPairGenerator generator = new MLKEMKeyPairGenerator();
		generator.init(new MLKEMKeyGenerationParameters(new SecureRandom(), params));
		keyPair = generator.generateKeyPair();
	}

	/** True when this side holds a key pair, so the peer's share is a ciphertext. */
	public boolean isSmall() {
		return keyPair != null;
	}

	/** Takes the peer's share: decapsulates its ciphertext, or encapsulates to its key. */
	public void setBytes(byte[] bytes) {
		// The role follows from whether generate ran before this: with a key pair the bytes are a
		// ciphertext, without one they are the peer's encapsulation key and params must be set.
		if (keyPair != null) {
			secret = new MLKEMExtractor((MLKEMPrivateKeyParameters) keyPair.getPrivate()).extractSecret(bytes);
		} else {
			SecretWithEncapsulation result = new MLKEMGenerator(new SecureRandom())
					.generateEncapsulated(new MLKEMPublicKeyParameters(params, bytes));
			// Only the side without a key pair has a ciphertext; the other keeps it empty.
			ciphertext = result.getEncapsulation();
			secret = result.getSecret();
		}
	}

	public byte[] toPublicBytes() {
		// Empty on the side without a key pair until setBytes has run.
		return keyPair != null ? ((MLKEMPublicKeyParameters) keyPair.getPublic()).getEncoded() : ciphertext;
	}

	/** The shared secret. */
	public byte[] toBytes() {
		// Empty until setBytes has run.
		return secret;
	}
}
