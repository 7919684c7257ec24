/*
 * Collects a response body in memory: each append adds bytes at the end, getBytes returns a new
 * array on each call, and getText decodes all the bytes as UTF-8.
 */
package ValvaNix;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Keeps the bytes of a response body.
 */
public class ResponseBuffer {
  private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

  public void append(byte[] data) {
    bytes.write(data, 0, data.length);
  }

  public int length() {
    return bytes.size();
  }

  public byte[] getBytes() {
    return bytes.toByteArray();
  }

  public String getText() {
    return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
  }
}
