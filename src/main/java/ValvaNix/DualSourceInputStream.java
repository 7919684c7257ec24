package ValvaNix;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads are delegated to the primary stream while activeIndex is 0 and to the secondary stream
 * otherwise.
 */
public class DualSourceInputStream extends InputStream {
  private boolean closeSource;
  private InputStream source;
  private PrimaryStream primaryStream;
  private SecondaryStream secondaryStream;
  private int activeIndex;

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
        throw new WrappedIoException(e);
      }
    }
  }
}
