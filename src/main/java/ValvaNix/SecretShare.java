package ValvaNix;

import java.math.BigInteger;

/**
 * A key share of a TLS named group: this side's public value, the peer's share and the secret both
 * sides agree on.
 */
abstract class SecretShare extends SecretShareBase {
	/** The TLS named group id. */
	protected int groupId;

	public abstract void setValueA(BigInteger value);

	public abstract void setValueB(BigInteger value);

	public abstract void clearCache();

	/** The agreed secret. */
	public abstract byte[] toSecretBytes();

	public abstract byte[] toSecretBytesAlt();

	/** Takes the peer's share, as sent on the wire. */
	public abstract void setShare(byte[] bytes);

	/** This side's share, as sent on the wire. */
	public abstract byte[] toPublicBytes();

	public abstract byte[] toPublicBytesAlt();
}
