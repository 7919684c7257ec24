/*
 * Reads from one of two streams, chosen once by activeIndex: 0 selects primaryStream and any other
 * value selects secondaryStream. Both read overloads delegate straight to the chosen stream, so
 * byte counts and end-of-stream come from it. close() acts only on source and never on the two
 * delegates, and it rethrows an IOException unchecked because the override declares no checked
 * exception.
 */
package ValvaNix;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

public class DualSourceInputStream extends InputStream {
  private boolean closeSource;
  private InputStream source;
  private InputStream primaryStream;
  private InputStream secondaryStream;
  private int activeIndex;

  /**
   * close() closes source, the stream the two read from, only when closeSource is set.
   */
  public DualSourceInputStream(InputStream source, boolean closeSource, InputStream primaryStream,
      InputStream secondaryStream, int activeIndex) {
    this.source = source;
    this.closeSource = closeSource;
    this.primaryStream = primaryStream;
    this.secondaryStream = secondaryStream;
    this.activeIndex = activeIndex;
  }

  @Override
  public int read() throws IOException {
    if (activeIndex == 0) {
      return primaryStream.read();
    } else {
      return secondaryStream.read();
    }
  }

  @Override
  public int read(byte bytes[], int off, int len) throws IOException {
    if (activeIndex == 0) {
      return primaryStream.read(bytes, off, len);
    } else {
      return secondaryStream.read(bytes, off, len);
    }
  }

  @Override
  public void close() {
    if (closeSource) {
      try {
        source.close();
      } catch (IOException e) {
        throw new UncheckedIOException(e);
      }
    }
  }
}
