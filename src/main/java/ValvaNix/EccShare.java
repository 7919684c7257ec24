/*
 * Creates this side's key for one curve and derives the shared secret from the peer's public
 * value. Calls must run in order: setParamId, then generate, then toPublicBytes or setBytes, and
 * toBytes last. Before generate both key fields are null, and until a setBytes call succeeds the
 * secret is the empty array.
 */
package ValvaNix;

import java.math.BigInteger;
import java.security.SecureRandom;
import org.bouncycastle.asn1.x9.ECNamedCurveTable;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.agreement.ECDHBasicAgreement;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters;
import org.bouncycastle.crypto.params.X25519PublicKeyParameters;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.util.BigIntegers;

/**
 * The elliptic-curve Diffie-Hellman part of a key share (Bouncy Castle): parameter 0 is secp256r1,
 * 1 is secp384r1 (uncompressed points, the x-coordinate as secret) and 5 is X25519.
 */
class EccShare {
	/**
	 * Stays -1 until setParamId runs, and generate rejects -1 as unsupported.
	 */
	private int paramId = -1;
	/**
	 * Only the key that matches paramId is set: x25519Key for 5, ecKeyPair for 0 or 1.
	 */
	private X25519PrivateKeyParameters x25519Key;
	private AsymmetricCipherKeyPair ecKeyPair;
	private byte[] secret = Constants.EMPTY_BYTES;

	public void setParamId(int paramId) {
		this.paramId = paramId;
	}

	public void generate() throws GenerationException {
		SecureRandom random = new SecureRandom();
		if (paramId == 5) {
			x25519Key = new X25519PrivateKeyParameters(random);
			return;
		}
		if (paramId != 0 && paramId != 1)
			throw new GenerationException("Unsupported curve parameter " + paramId + ".");
		X9ECParameters curve = ECNamedCurveTable.getByName(paramId == 0 ? "secp256r1" : "secp384r1");
		ECKeyPairGenerator generator = new ECKeyPairGenerator();
		generator.init(new ECKeyGenerationParameters(new ECDomainParameters(curve), random));
		ecKeyPair = generator.generateKeyPair();
	}

	public byte[] toPublicBytes() {
		if (paramId == 5)
			return x25519Key.generatePublicKey().getEncoded();
		// Uncompressed SEC1 point: one prefix byte, then both coordinates, giving 65 bytes on
		// secp256r1 and 97 on secp384r1.
		return ((ECPublicKeyParameters) ecKeyPair.getPublic()).getQ().getEncoded(false);
	}

	/** Takes the peer's public value and agrees on the secret with this side's key. */
	public void setBytes(byte[] bytes) {
		try {
			if (paramId == 5) {
				secret = new byte[X25519PrivateKeyParameters.SECRET_SIZE];
				x25519Key.generateSecret(new X25519PublicKeyParameters(bytes), secret, 0);
			} else {
				ECPrivateKeyParameters key = (ECPrivateKeyParameters) ecKeyPair.getPrivate();
				ECDomainParameters domain = key.getParameters();
				ECDHBasicAgreement agreement = new ECDHBasicAgreement();
				agreement.init(key);
				BigInteger x = agreement.calculateAgreement(
						new ECPublicKeyParameters(domain.getCurve().decodePoint(bytes), domain));
				// Left-pads x to the field size in bytes, so the secret is 32 bytes on secp256r1
				// or 48 on secp384r1 even when x has leading zero bytes.
				secret = BigIntegers.asUnsignedByteArray(agreement.getFieldSize(), x);
			}
		} catch (IllegalArgumentException | IllegalStateException e) {
			// Malformed or off-curve peer values raise these library exceptions, which are
			// rethrown as ShareException with the library message.
			throw new ShareException("Invalid ECC share: " + e.getMessage());
		}
	}

	/** The shared secret. */
	public byte[] toBytes() {
		return secret;
	}
}
