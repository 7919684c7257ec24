package ValvaNix;

class KeyRecord
{
  public int tagNumber = 0;

  public byte[] key = Constants.EMPTY_BYTES;

  public byte[] digest = Constants.EMPTY_BYTES;

  public int timestamp = 0;

  public byte flags = 0;

  public ExtensionList extensions = new ExtensionList();

  /**
   * Reads from pos[0] and advances it by the bytes consumed. Extensions are read only if at least
   * 2 bytes remain.
   */
  public void parse(byte[] buffer, int[] pos) {
    ByteStream bs = new ByteStream(buffer, pos[0], buffer.length - pos[0]);
    this.tagNumber = bs.readUInt16();
    this.key = bs.readBytes(32);
    this.digest = bs.readBytes(bs.readByte());
    this.timestamp = bs.readUInt16();
    this.flags = bs.readByte();

    if (bs.remaining() >= 2) {
      this.extensions.read(bs);
    }

    pos[0] += bs.getPosition();
  }

  public byte[] serialize() {
    ByteStream bs = new ByteStream();

    bs.writeUInt16(this.tagNumber);
    // The key is written without a length, so parse reads it back correctly only when it is
    // exactly 32 bytes.
    bs.append(this.key);

    if ((this.digest != null) && (this.digest.length > 0)) {
      bs.writeByte(this.digest.length);
      bs.append(this.digest);
    } else {
      bs.writeByte(0);
    }

    bs.writeUInt16(this.timestamp);
    bs.writeByte(this.flags);
    bs.append(this.extensions.toBytes());

    return bs.toByteArray();
  }

  public boolean hasExtension(int code) {
    return this.extensions.contains(code);
  }

  /**
   * Falls back to tagNumber when extension 43 is absent.
   */
  public int getPageSize() {
    Extension ext = this.extensions.find(43);
    return ext == null ? this.tagNumber : ext.getIntValue();
  }

  /**
   * Returns -1 when extension 41 is absent.
   */
  public int getTrailerOffset() {
    Extension ext = this.extensions.find(41);
    return ext == null ? -1 : ext.getIntValue();
  }

  public int getTagOffset() {
    Extension ext = this.extensions.find(51);
    return ext == null ? -1 : ext.getIntValue();
  }

  public BufferState getBlockRef() {
    Extension ext = this.extensions.find(51);
    return ext == null ? null : ext.getBufferState();
  }

  public byte[] getExtraBytes() {
    Extension ext = this.extensions.find(44);
    return ext == null ? Constants.EMPTY_BYTES : ext.getData();
  }
}
