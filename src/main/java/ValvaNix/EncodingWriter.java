package ValvaNix;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;

/**
 * Decodes bytes in the given encoding as they arrive and passes the text on. A character split
 * between two writes is kept until its last byte comes.
 */
public class EncodingWriter {
  private final CharsetDecoder decoder;
  private final ValueListener listener;
  private ByteBuffer pending = ByteBuffer.allocate(0);

  public EncodingWriter(String encoding, ValueListener listener) {
    this.decoder = Charset.forName(encoding).newDecoder().onMalformedInput(CodingErrorAction.REPLACE).onUnmappableCharacter(CodingErrorAction.REPLACE);
    this.listener = listener;
  }

  public void write(byte[] data, int offset, int length) throws Exception {
    // Bytes left over from the last write are decoded first, ahead of the new data.
    ByteBuffer in = ByteBuffer.allocate(pending.remaining() + length);
    in.put(pending).put(data, offset, length).flip();
    CharBuffer out = CharBuffer.allocate(in.remaining() + 1);
    // endOfInput false makes the decoder leave an incomplete trailing character in the buffer
    // instead of replacing it.
    decoder.decode(in, out, false);
    // The undecoded tail is kept for the next write.
    pending = in.slice();
    out.flip();
    if (out.hasRemaining()) {
      // The array is new on each write, so the listener may hold on to it.
      listener.onCharacters(out.array(), 0, out.remaining());
    }
  }
}
