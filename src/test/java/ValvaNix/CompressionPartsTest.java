/*
 * Tests the compression parts on their own: BinaryTreeMatchFinder's match reports,
 * DecompressionBuffer's limit-checked writes and history copies, and BufferedCodecStream's chunk
 * framing through PlainCodec, which copies bytes unchanged. The input and output helpers adapt a
 * byte array and a ByteArrayOutputStream to ByteInput and ByteOutput. That way an encoded stream
 * can be written, inspected at fixed offsets and read back.
 */
package ValvaNix;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Random;
import org.junit.jupiter.api.Test;

class CompressionPartsTest {
  /** A codec that passes its data through unchanged, after a 2-byte vector. */
  static class PlainCodec extends BufferedCodecStream {
    /**
     * The unread bytes are those between readPos and bufferEnd.
     */
    public int available() { return bufferEnd - readPos; }
    protected void fillBuffer() {
      // readFromSource returns -1 at the end; clamping it to 0 leaves an empty buffer rather than
      // a negative end.
      int n = readFromSource(buffer, buffer.length);
      readPos = 0;
      bufferEnd = Math.max(n, 0);
    }
    protected void writeBlock() {
      // Hands over the whole buffer and empties it, so the next block starts at offset 0.
      writeData(buffer, bufferEnd);
      bufferEnd = 0;
    }
    /**
     * This id appears in the first encoded byte as 0xC0 | 11.
     */
    protected int getCodecId() { return 11; }
    protected boolean isChunked() { return true; }
    protected byte[] getInitialVector() { return new byte[] {'I', 'V'}; }
    protected int getInitialVectorLength() { return 2; }
  }

  /**
   * read returns the byte as 0 to 255, or -1 at the end. readBytes always fills b from offset 0
   * and returns -1 only when nothing is left.
   */
  static ByteInput input(byte[] data) {
    return new ByteInput() {
      int pos;
      public int read() { return pos < data.length ? data[pos++] & 0xFF : -1; }
      public int readBytes(byte[] b, int len) {
        if (pos >= data.length) return -1;
        int n = Math.min(len, data.length - pos);
        System.arraycopy(data, pos, b, 0, n);
        pos += n;
        return n;
      }
    };
  }

  /**
   * flush and finish do nothing, so only write puts bytes into the stream.
   */
  static ByteOutput output(ByteArrayOutputStream out) {
    return new ByteOutput() {
      public void write(byte[] b, int len) { out.write(b, 0, len); }
      public void flush() {}
      public void finish(boolean recursive) {}
    };
  }

  @Test
  void matchFinderReportsRisingMatchesAtEqualBytesAndSkipAdvances() {
    byte[] data = "the quick brown fox; the quick brown dog; the quick brown fox jumps"
        .getBytes(StandardCharsets.US_ASCII);
    BinaryTreeMatchFinder finder = new BinaryTreeMatchFinder(4096, 0, 0, 32, 273, 0);
    // All 67 bytes fit in the window. The three phrases start at 0, 21 and 42.
    assertEquals(data.length, finder.fillWindow(data, 0, data.length));
    // Tells the finder that no more input follows, so it reports matches up to the last byte.
    finder.setFinishing();
    int pos = 0;
    while (pos < data.length) {
      MatchList matches = finder.getMatches();
      // Starting at 1 means every reported length must be at least 2 and strictly rising.
      int previous = 1;
      for (int i = 0; i < matches.count; i++) {
        assertTrue(matches.len[i] > previous);
        previous = matches.len[i];
        for (int j = 0; j < matches.len[i]; j++) {
          // dist holds the distance minus one: the match begins dist + 1 bytes back.
          assertEquals(data[pos + j], data[pos - matches.dist[i] - 1 + j]);
        }
      }
      // At 21, "the quick brown " (16 bytes) repeats from 0. getMatches consumes 21 and skip
      // consumes 22 to 36, so pos lands on 37 after the increment.
      if (pos == 21) {
        assertEquals(16, matches.len[matches.count - 1]);
        finder.skip(15);
        pos += 15;
      }
      if (pos == 42) {
        // 16 bytes back 21, then 19 bytes back 42.
        assertEquals(2, matches.count);
        assertArrayEquals(new int[] {16, 19}, Arrays.copyOf(matches.len, 2));
        // 20 and 41 are the distances 21 and 42 minus one.
        assertArrayEquals(new int[] {20, 41}, Arrays.copyOf(matches.dist, 2));
      }
      pos++;
    }
    // Past the last byte there is nothing left to match.
    assertEquals(0, finder.getMatches().count);
  }

  @Test
  void decompressionBufferWritesLiteralsMatchesAndHistoryCopies() {
    DecompressionBuffer out = new DecompressionBuffer();
    // Allows up to 100 bytes to be written.
    out.advanceLimit(100);
    assertTrue(out.writeBytes("abcdefghij".getBytes(StandardCharsets.US_ASCII), 0, 10));
    // Trace: 10 literals; 12 bytes from 10 back give abcdefghijab (22); then 5 copies of the byte
    // 1 back add bbbbb (27).
    assertTrue(out.copyFromHistory(10, 12));
    assertTrue(out.copyFromHistory(1, 5));
    // The fast path copies 16 bytes, so the source has room past the 4 it needs.
    byte[] source = "0123456789012345678901WXYZ012345678901".getBytes(StandardCharsets.US_ASCII);
    // Adds the 4 bytes at source offset 22, WXYZ, bringing the total to 31.
    assertTrue(out.writeMatch(source, 22, 21, 4));
    assertEquals(31, out.available());
    byte[] read = new byte[40];
    // The second read asks for 20 bytes but gets the 11 that remain.
    assertEquals(20, out.read(read, 0, 20));
    assertEquals(11, out.read(read, 20, 20));
    assertEquals("abcdefghijabcdefghijabbbbbbWXYZ", new String(read, 0, 31, StandardCharsets.US_ASCII));
  }

  @Test
  void decompressionBufferRefusesWhatTheCodeChecks() {
    DecompressionBuffer out = new DecompressionBuffer();
    // The limit is 24 bytes, and 10 are written first.
    out.advanceLimit(24);
    assertTrue(out.writeBytes(new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10}, 0, 10));
    // Distance 11 reaches before the first of the 10 bytes written.
    assertFalse(out.copyFromHistory(11, 3));
    assertFalse(out.writeMatch(new byte[32], 0, 20, 4));
    // 10 + 15 = 25 passes the limit of 24. Nothing is written, as the later 14-byte copy reaching
    // exactly 24 shows.
    assertFalse(out.copyFromHistory(2, 15));
    // Close to the limit the overlapping copy goes byte by byte.
    assertTrue(out.copyFromHistory(2, 14));
    // The buffer is at its limit, so even one more byte is refused.
    assertFalse(out.writeBytes(new byte[1], 0, 1));
    byte[] read = new byte[24];
    assertEquals(24, out.read(read, 0, 24));
    // A distance of 2 repeats 9, 10 from offset 10 onward, so even offset 22 holds 9 and offset 23
    // holds 10.
    assertEquals(9, read[22]);
    assertEquals(10, read[23]);
  }

  @Test
  void codecStreamWritesPartialChunksAndReadsThemBack() {
    byte[] data = new byte[300000];
    // A fixed seed makes the data the same on every run.
    new Random(7).nextBytes(data);
    ByteArrayOutputStream encoded = new ByteArrayOutputStream();
    PlainCodec writer = new PlainCodec();
    writer.setSink(output(encoded));
    writer.write(data, 1000);
    // Splitting the writes as 1000 and 299000 bytes shows that chunk boundaries do not follow the
    // write sizes.
    writer.write(Arrays.copyOfRange(data, 1000, data.length), data.length - 1000);
    writer.finish(true);
    byte[] bytes = encoded.toByteArray();
    // One header byte, then a 0xF1 length byte in front of each of the first two 131072-byte
    // chunks (at offsets 1 and 2 + 131072). The third length byte, at 3 + 2 * 131072, is 0xFF.
    assertEquals(0xC0 | 11, bytes[0] & 0xFF);
    assertEquals(0xF1, bytes[1] & 0xFF);
    assertEquals(0xF1, bytes[2 + 131072] & 0xFF);
    assertEquals(0xFF, bytes[3 + 2 * 131072] & 0xFF);

    ByteInput in = input(bytes);
    // The test reads the header byte itself, so the reader's source starts at the first length
    // byte.
    assertEquals(0xC0 | 11, in.read());
    PlainCodec reader = new PlainCodec();
    reader.setSource(in);
    reader.setBounded(true);
    // The 2-byte vector comes back before the data: 300002 bytes in all.
    assertEquals('I', reader.read());
    assertEquals('V', reader.read());
    for (int i = 0; i < data.length; i++) {
      assertEquals(data[i] & 0xFF, reader.read());
    }
    // After the last byte, read returns -1.
    assertEquals(-1, reader.read());
  }

  @Test
  void codecStreamFailsWithoutSourceOrOnACutHeader() {
    // Reading with no source set throws StreamException.
    assertThrows(StreamException.class, () -> new PlainCodec().read());
    // 140000 bytes is more than one 131072-byte chunk, so a length byte must follow the first
    // chunk.
    byte[] data = new byte[140000];
    ByteArrayOutputStream encoded = new ByteArrayOutputStream();
    PlainCodec writer = new PlainCodec();
    writer.setSink(output(encoded));
    writer.write(data, data.length);
    writer.finish(false);
    // Drops the header byte and keeps only the first length byte and its 131072 bytes.
    byte[] cut = Arrays.copyOfRange(encoded.toByteArray(), 1, 2 + 131072);
    PlainCodec reader = new PlainCodec();
    reader.setSource(input(cut));
    reader.setBounded(true);
    // The chunk ends where its partial length says another length follows.
    assertThrows(StreamException.class, () -> reader.read());
  }
}
