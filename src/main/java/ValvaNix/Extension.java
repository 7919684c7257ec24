package ValvaNix;

/**
 * One TLS extension: its type and its data.
 */
class Extension
{
  final int type;
  byte[] data = Constants.EMPTY_BYTES;

  Extension(int type) {
    this.type = type;
  }

  public byte[] getData() {
    return this.data;
  }

  /**
   * The data read as one big-endian number, e.g. the selected_version of supported_versions or the
   * selected_identity of pre_shared_key.
   */
  public int getIntValue() {
    // Big-endian over all data bytes, e.g. bytes 03 04 give 0x0304 (772).
    return (int) CommonUtil.readInt(this.data, 0, this.data.length);
  }

  /** Sets the data to a 32-bit number, e.g. the max_early_data_size of early_data. */
  public void setInt(int value) {
    ByteStream bs = new ByteStream();
    bs.writeInt(value);
    this.data = bs.toByteArray();
  }

  /** The data read as a key_share entry: the named group and its key_exchange bytes. */
  public BufferState getBufferState() {
    ByteStream bs = new ByteStream(this.data);
    BufferState entry = new BufferState();
    // The first two bytes are the named group, kept in readIndex.
    entry.readIndex = bs.readUInt16();
    // The key_exchange bytes follow their own 16-bit length.
    entry.buffer = bs.readBytes(bs.readUInt16());
    return entry;
  }
}
