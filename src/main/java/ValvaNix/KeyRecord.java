/*
 * Holds the fields of a binary handshake-style record and converts them to and from bytes in one
 * fixed order: version, 32-byte random, length-prefixed session id, cipher suite, compression
 * method, then extensions. Accessors look up extensions by numeric code and return a default when
 * the code is absent.
 */
package ValvaNix;

class KeyRecord
{
  public int legacyVersion = 0;

  public byte[] random = Constants.EMPTY_BYTES;

  public byte[] sessionId = Constants.EMPTY_BYTES;

  public int cipherSuite = 0;

  public byte compressionMethod = 0;

  public ExtensionList extensions = new ExtensionList();

  /**
   * pos is a one-element in/out cursor. For example, with pos[0] = 10, reading 45 bytes leaves
   * pos[0] = 55.
   */
  public void parse(byte[] buffer, int[] pos) {
    ByteStream bs = new ByteStream(buffer, pos[0], buffer.length - pos[0]);
    this.legacyVersion = bs.readUInt16();
    this.random = bs.readBytes(32);
    // A single byte before the session id gives its length.
    this.sessionId = bs.readBytes(bs.readByte());
    this.cipherSuite = bs.readUInt16();
    this.compressionMethod = bs.readByte();

    // Extensions are optional and are read only when at least two bytes remain.
    if (bs.remaining() >= 2) {
      this.extensions.read(bs);
    }

    pos[0] += bs.getPosition();
  }

  public byte[] serialize() {
    ByteStream bs = new ByteStream();

    bs.writeUInt16(this.legacyVersion);
    // The random is written without a length, so parse reads it back correctly only when it is
    // exactly 32 bytes.
    bs.append(this.random);

    // A null and an empty session id are both written as length 0, which parse reads back as an
    // empty array.
    if ((this.sessionId != null) && (this.sessionId.length > 0)) {
      bs.writeByte(this.sessionId.length);
      bs.append(this.sessionId);
    } else {
      bs.writeByte(0);
    }

    bs.writeUInt16(this.cipherSuite);
    bs.writeByte(this.compressionMethod);
    bs.append(this.extensions.toBytes());

    return bs.toByteArray();
  }

  public boolean hasExtension(int code) {
    return this.extensions.contains(code);
  }

  /**
   * Falls back to legacyVersion when extension 43 is absent.
   */
  public int getVersion() {
    Extension ext = this.extensions.find(43);
    return ext == null ? this.legacyVersion : ext.getIntValue();
  }

  public int getSelectedIdentity() {
    Extension ext = this.extensions.find(41);
    return ext == null ? -1 : ext.getIntValue();
  }

  public int getSelectedGroup() {
    Extension ext = this.extensions.find(51);
    return ext == null ? -1 : ext.getIntValue();
  }

  /**
   * Reads the same extension code as getSelectedGroup but returns its buffer state, or null when
   * the extension is absent.
   */
  public BufferState getKeyShare() {
    Extension ext = this.extensions.find(51);
    return ext == null ? null : ext.getBufferState();
  }

  public byte[] getCookie() {
    Extension ext = this.extensions.find(44);
    return ext == null ? Constants.EMPTY_BYTES : ext.getData();
  }
}
