package ValvaNix;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

/**
 * Reads big-endian fields from a byte range, or writes them into a growing buffer. Reading past the
 * end throws java.nio.BufferUnderflowException.
 */
class ByteStream
{
  /**
   * Reading uses input and writing uses output; a stream built for writing never reads.
   */
  private final ByteBuffer input;
  private final int start;
  private final ByteArrayOutputStream output = new ByteArrayOutputStream();

  /** A stream to write into. */
  public ByteStream() {
    this(Constants.EMPTY_BYTES);
  }

  public ByteStream(byte[] data) {
    this(data, 0, data.length);
  }

  public ByteStream(byte[] data, int offset, int length) {
    this.input = ByteBuffer.wrap(data, offset, length);
    // start is kept so getPosition counts from offset. For example, with offset 10 and 4 bytes
    // read, the buffer position is 14 and getPosition gives 4.
    this.start = offset;
  }

  public byte readByte() {
    return input.get();
  }

  public int readUInt16() {
    // The mask drops the sign, so 0xFFFF reads as 65535, not -1.
    return input.getShort() & 0xFFFF;
  }

  /** Reads a 32-bit field. */
  public int readInt() {
    return input.getInt();
  }

  public byte[] readBytes(int count) {
    byte[] result = new byte[count];
    input.get(result);
    return result;
  }

  public int remaining() {
    return input.remaining();
  }

  /** The number of bytes read so far. */
  public int getPosition() {
    return input.position() - start;
  }

  public void writeByte(int value) {
    output.write(value);
  }

  public void writeUInt16(int value) {
    // High byte first. ByteArrayOutputStream.write keeps only the low eight bits of its argument.
    output.write(value >>> 8);
    output.write(value);
  }

  /** Writes a 32-bit field. */
  public void writeInt(int value) {
    // High half first, so 0x01020304 goes out as 01 02 03 04.
    writeUInt16(value >>> 16);
    writeUInt16(value);
  }

  public void append(byte[] data) {
    output.writeBytes(data);
  }

  /** The bytes written so far. */
  public byte[] toByteArray() {
    return output.toByteArray();
  }
}
