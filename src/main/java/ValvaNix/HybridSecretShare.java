/*
 * Combines an elliptic-curve share and a KEM share into one hybrid share whose curve, KEM
 * parameter and byte order depend on the group id. setGroupId must run first, since it sets both
 * parameter ids and groupId. generate then creates both keys, setShare splits the peer's bytes
 * between the two parts, and toSecretBytes joins the two secrets in the same order toPublicBytes
 * joins the public values.
 */
package ValvaNix;

import java.math.BigInteger;

class HybridSecretShare extends SecretShare {
	EccShare eccShare = new EccShare();
	KemShare kemShare = new KemShare();

	/**
	 * The single-value setters and clearCache do nothing here; all state lives in the two
	 * component shares.
	 */
	@Override
	public void setValueA(BigInteger value) {
	}

	@Override
	public void setValueB(BigInteger value) {
	}

	@Override
	public void clearCache() {
	}

	@Override
	public byte[] toSecretBytes() {
		ByteStream temp = new ByteStream();

		if (groupId == 4588) {
			// KEM key on the left
			temp.append(kemShare.toBytes());
			temp.append(eccShare.toBytes());
		} else {
			// ECC key on the left
			temp.append(eccShare.toBytes());
			temp.append(kemShare.toBytes());
		}

		return temp.toByteArray();
	}

	@Override
	public byte[] toSecretBytesAlt() {
		return toSecretBytes();
	}

	@Override
	public void setShare(byte[] bytes) {
		// If groupId is none of the three known ids, both lengths stay 0 and only an empty array
		// passes the size check.
		int lengthEcc = 0;
		int lengthKem = 0;
		if (groupId == 4588) {
			lengthEcc = 32;
			lengthKem = kemShare.isSmall() ? 1088 : 1184;
		} else if (groupId == 4587) {
			lengthEcc = 65;
			lengthKem = kemShare.isSmall() ? 1088 : 1184;
		} else if (groupId == 4589) {
			lengthEcc = 97;
			lengthKem = kemShare.isSmall() ? 1568 : 1568;
		}

		// Example: group 4587 with a non-small KEM share expects 65 + 1184 = 1249 bytes; any other
		// length throws before either part is changed.
		if (bytes.length != (lengthEcc + lengthKem))
			throw new ShareException("Invalid share size.");

		byte[] bytesEcc = new byte[lengthEcc];
		byte[] bytesKem = new byte[lengthKem];

		if (groupId == 4588) {
			// KEM key on the left
			System.arraycopy(bytes, 0, bytesKem, 0, lengthKem);
			System.arraycopy(bytes, lengthKem, bytesEcc, 0, lengthEcc);
		} else {
			// ECC key on the left
			System.arraycopy(bytes, 0, bytesEcc, 0, lengthEcc);
			System.arraycopy(bytes, lengthEcc, bytesKem, 0, lengthKem);
		}

		eccShare.setBytes(bytesEcc);
		kemShare.setBytes(bytesKem);
	}

	@Override
	public byte[] toPublicBytes() {
		ByteStream temp = new ByteStream();
		if (groupId == 4588) {
			// KEM key on the left
			temp.append(kemShare.toPublicBytes());
			temp.append(eccShare.toPublicBytes());
		} else {
			// ECC key on the left
			temp.append(eccShare.toPublicBytes());
			temp.append(kemShare.toPublicBytes());
		}

		return temp.toByteArray();
	}

	@Override
	public byte[] toPublicBytesAlt() {
		return toPublicBytes();
	}

	public void setGroupId(int groupId) {
		if (groupId == 4588) {
			eccShare.setParamId(5);
			kemShare.setParamId(768);
		} else if (groupId == 4587) {
			eccShare.setParamId(0);
			kemShare.setParamId(768);
		} else if (groupId == 4589) {
			eccShare.setParamId(1);
			kemShare.setParamId(1024);
		} else
			throw new ShareException("Unknown hybrid group id.");
		this.groupId = groupId;
	}

	public void generate() throws GenerationException {
		eccShare.generate();
		kemShare.generate();
	}

	public void generateClassic() throws GenerationException {
		// only the ECC share is generated
		eccShare.generate();
	}
}
