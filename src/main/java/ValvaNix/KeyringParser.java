/*
 * Reads a keyring file into a list of keys. parse validates the 32-byte header, then calls
 * parseKeyBlob until the data is used up. The read and skip helpers share the position cursor and
 * throw SigningException 147 on any overrun. A blob whose checksum fails is reported and skipped,
 * while type-2 blobs are decoded into keys. An optional listener receives progress text and
 * errors.
 */
package ValvaNix;

import java.util.Arrays;
import java.util.Vector;

//--------------------------------------------------------------------
class KeyringParser extends ParserBase
{
	/**
	 * Cleared at the start of each parse and filled through PgpKeyReader. getKeys returns this
	 * live vector itself.
	 */
	private Vector keys = new Vector();
	private long createdAt=0;
	private long lastMaintenance=0;
	private int blobFlags=0;
	private int position=0;
	private byte[] data;
	private LogListener listener=null;


//-------------------------------------------------------------------
	public void setListener(LogListener listener) {
		this.listener=listener;
	}

//-------------------------------------------------------------------
	public Vector getKeys() {
		return keys;
	}

//-------------------------------------------------------------------
	public void parse(byte[] data) {
		ByteString magic = new ByteString();
		this.data=data;
		this.position=0;

		this.keys.clear();

		int length = readUint32();
		short version = (short) readByte();
		// The header holds length, version, flags, blob flags, magic, data offset, two timestamps,
		// data length and CRC, 32 bytes in all. Only the version and the 'KBXf' magic are checked.
		if (version!=1) throw new SigningException(147, CommonUtil.errorMessage(147));
		short flags = (short) readByte();
		blobFlags = readUint16();
		readBytes(4, magic);
		if (!magic.equalsText("KBXf"))  throw new SigningException(147, CommonUtil.errorMessage(147));
		int dataOffset = readUint32();
		createdAt = readUint32();
		lastMaintenance = readUint32();
		int dataLength = readUint32();
		int blobCRC = readUint32();

		if (isListening()) {
			TextBuilder tmpbuf = new TextBuilder();
			tmpbuf.set("Found First blob. Length: %d, Flags: %d, Created at: %d, Last maintenance run: %d",
					length, blobFlags, createdAt, lastMaintenance);
			reportInfo(tmpbuf.text());
		}
		// Each completed blob call leaves position at its start plus blobLength, including a blob
		// skipped for a bad checksum. The loop therefore ends exactly at the end of the data, or
		// an overrun throws.
		while(position<this.data.length) {
			parseKeyBlob();
		}
	}

//-------------------------------------------------------------------
	public static boolean keyringExists(String path) {
		// A directory is probed for pubring.kbx inside it; any other path must itself end in
		// pubring.kbx and exist.
		if (CommonUtil.isDirectory(path)) {
			TextBuilder buf = new TextBuilder();
			CommonUtil.combinePath(path,"pubring.kbx",buf);
			return CommonUtil.fileExists(buf.text());
		} else {
			TextBuilder buf = new TextBuilder();
			buf.set(path);
			return buf.endsWith("pubring.kbx") && CommonUtil.fileExists(path);
		}
	}

//-------------------------------------------------------------------
	private void parseKeyBlob() {
		// The keygrip, uid and data offsets below are all relative to this blob start.
		int startedAt = position;

		int blobLength = readUint32();
		int blobType = readByte();
		byte blobVersion = readByte();
		int blobFlags = readUint16();
		int dataOffset = readUint32();
		int dataLength = readUint32();
		int keysCount = readUint16();
		int keyinfoLength = readUint16();

		// instead of doing isListening() all times inline - just put it into a constant
		final boolean isListening = isListening();

		ByteString fingerprint = new ByteString();
		ByteString keygrip = new ByteString();
		TextBuilder buf = new TextBuilder();
		Vector localKeys = new Vector();

		if (isListening) {
			buf.append("Found key blob. Length: %d, Type: %s, Version: %d, Blob-Flags: %d, ",
					blobLength, blobTypeName(blobType), blobVersion, blobFlags);
			buf.append("Data-Offset: %d, Data-Length: %d, Key-Count: %d, Key-Info-Length: %d.\r\n",
					dataOffset, dataLength, keysCount, keyinfoLength);

		}
		for(int i=0; i<keysCount; i++) {
			fingerprint.clear();
			keygrip.clear();
			// Each key-info entry is keyinfoLength bytes: 28 are read (20 fingerprint, 4 offset, 2
			// flags, 2 ignored) and the rest are skipped. A length below 28 makes skip throw.
			ensureAvailable(keyinfoLength); // check for variable block sizes
			readBytes(20, fingerprint);
			int keygripOffset = readUint32();
			int keyBlobFlags = readUint16();
			readUint16();
			skip(keyinfoLength-28);

			keygrip.clear();
			// Takes 8 bytes at keygripOffset from the blob start without moving the cursor. For
			// example, a blob at 100 with offset 40 yields bytes 140 to 147.
			keygrip.assign(this.data,startedAt+keygripOffset, 8);

			KeyringKey localkey = new KeyringKey();
			localkey.init(fingerprint.bytes(), 20, keygrip, keyBlobFlags);
			localKeys.add(localkey);

			if (isListening) {
				buf.append("\t[%d] Key-Fingerprint: ", i);
				buf.appendHex(fingerprint.bytes(),0,20);
				buf.append(" Key-Flags: %d, Key-Kid-Offset: %d, Key-Kid: ", keyBlobFlags, keygripOffset);
				buf.appendHex(keygrip.bytes(),0, keygrip.length());
				buf.append("\r\n");
			}
		}
		ByteString serialNumberBytes = new ByteString();
		readBytes(readUint16(), serialNumberBytes);
		if (isListening) {
			buf.append("Serial-Number: ");
			buf.appendHex(serialNumberBytes.bytes(), 0, serialNumberBytes.length());
			buf.append(", ");
		}
		int uidCount = readUint16();
		int uidInfoLength = readUint16();

		if (isListening) {
			buf.append("Uid-Count: %d, Uid-Info-Length: %d\r\n", uidCount, uidInfoLength);
		}

		for(int i=0; i<uidCount; i++) {
			// Uid entries work the same way: 12 bytes are read and the rest skipped. The uid text
			// is found by offset and length and is used only for logging, in the reused keygrip
			// buffer.
			ensureAvailable(uidInfoLength);
			int uidOffset = readUint32();
			int uidLength = readUint32();
			int uidFlags = readUint16();
			int uidValidity = readUint16();
			skip(uidInfoLength-12);
			keygrip.assign(this.data,startedAt+uidOffset,uidLength);
			if (isListening) {
				buf.append("\t[%d] Uid-Offset: %d, Uid-Length: %d, Uid-Flags: %d, Uid-Validity: %d, Uid: %s\r\n",
					i, uidOffset, uidLength, uidFlags, uidValidity, keygrip.toText());
			}
		}

		int sigCount = readUint16();
		int sigInfoLength = readUint16();
		for(int i=0; i<sigCount; i++) {
			int sigOffset = readUint32();
		}

		// A fixed 16 bytes of trust and reserved fields, then a length-prefixed block, only
		// advance the cursor.
		int ownerTrust = readUint8();
		int reserved1 = readUint8();
		int reserved3 = readUint16();
		int reserved4 = readUint32();
		int reserved5 = readUint32();
		int reserved6 = readUint32();

		int blob2Length = readUint32();
		keygrip.clear();
		readBytes(blob2Length, keygrip);

		// the key data must start exactly at the declared data offset
		if (!(startedAt+dataOffset==position)) {
			throw new SigningException(147, CommonUtil.errorMessage(147));
		}

		ByteString keybuf = new ByteString();
		readBytes(dataLength, keybuf);

		// Skips the bytes between the key data and the 20-byte checksum at the blob end. Example:
		// a blob at 100 with length 500 and the cursor at 450 gives 100+500-20-450 = 130 free
		// bytes, with the checksum at 580.
		int freemem = (startedAt+blobLength)-20-position;
		skip(freemem);

		keygrip.clear();
		readBytes(20,keygrip);
		if (isListening) {
			buf.append("Checksum: ");
			buf.appendHex(keygrip.bytes(), 0, keygrip.length());
			reportInfo(buf.text());
		}
		// The hashed range runs from the blob start through the key data, here 500-20-130 = 350
		// bytes, so the free bytes are not covered.
		if (!verifyChecksum(this.data, startedAt,blobLength-20-freemem,keygrip.bytes(), keygrip.length())) {
			// a blob with an invalid checksum is reported and skipped
			buf.set("Key blob with base offset of %d has invalid checksum.", startedAt);
			reportError(147, buf.text());
			return;
		}

		// Add only OpenPGP keys
		if (blobType== 2) {
			  ErrorList	appErrors = new ErrorList();
			  	PgpKeyReader.read(keybuf.bytes(), keybuf.length(), keys, true, appErrors	);
				if (appErrors.count()>0) {
					for(int i=0; i<appErrors.count(); i++)
						reportError(117, appErrors.get(i));
				}


		}
	}

	//-------------------------------------------------------------------
	private static boolean verifyChecksum(byte[] data, int offset, int length, byte[] checksum, int checksumLength) {
		// Accepts a SHA-1 digest equal to the whole checksum. Alternatively, when the first four
		// checksum bytes are zero, it accepts an MD5 digest matching bytes 4 onward, which is 16
		// bytes for a 20-byte checksum.
		byte[] digest = null;
		try {
			Hasher sha1 = new Hasher();
				sha1.setAlgorithm("SHA1");
				sha1.update(data, offset, length, true);
				digest = sha1.digest();
		} catch(HashException ignored) {}
		if (Arrays.equals(checksum, digest))
			return true;
		if ((checksum[0]==0)&&(checksum[1]==0)&&(checksum[2]==0)&&(checksum[3]==0)) {
			try {
				Hasher md5 = new Hasher();
				md5.setAlgorithm("MD5");
				md5.update(data, offset, length, true);
				digest = md5.digest();
			} catch(HashException ignored) {}
			for(int i=4; i<checksumLength;i++)
				if(checksum[i]!=digest[i-4]) return false;
			return true;
		} else return false;
	}

//-------------------------------------------------------------------
	private int readUint8() {
		return readUnsigned(1);
	}

//-------------------------------------------------------------------
	private int readUint16() {
		return readUnsigned(2);
	}

//-------------------------------------------------------------------
	private int readUint32() {
		return readUnsigned(4);
	}

//-------------------------------------------------------------------
	private int readUnsigned(int numberOfBytes) {
		ensureAvailable(numberOfBytes);
		int result = (int) CommonUtil.readInt(this.data, position, numberOfBytes);
		position += numberOfBytes;
		return result;
	}

//-------------------------------------------------------------------
	private byte readByte() {
		byte result = this.data[position];
		position++;
		return result;
	}

//-------------------------------------------------------------------
	private void skip(int numberOfBytes) {
		ensureAvailable(numberOfBytes);
		position+=numberOfBytes;
	}

//-------------------------------------------------------------------
	private void readBytes(int numberOfBytes, ByteString result) {
		ensureAvailable(numberOfBytes);
		result.append(this.data, position, numberOfBytes);
		position+=numberOfBytes;
	}

//-------------------------------------------------------------------
	private void ensureAvailable(int minBytes)
		throws SigningException {
			// Negative counts are rejected too, which is what catches length fields smaller than
			// the fixed part they must contain.
			if (minBytes<0 || minBytes>this.data.length-position)
				throw new SigningException(147, CommonUtil.errorMessage(147));
	}

//-------------------------------------------------------------------
	private String blobTypeName(int type) {
		if (type==2) return "OpenPGP";
		if (type==3) return "X509";
		if (type==1) return "FirstBlob";
		return "";
	}

//-------------------------------------------------------------------
	private void reportError(int code, String msg) {
		if (this.listener!=null) this.listener.error(code, msg);
	}

//-------------------------------------------------------------------
	private void reportInfo(String msg) {
		if (this.listener!=null) this.listener.info(msg);
	}

//-------------------------------------------------------------------
	private boolean isListening() {
		// Detailed text is built only when a listener exists and its isEnabled(2) check passes.
		return this.listener==null? false : this.listener.isEnabled(2);
	}
}
