package ValvaNix;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Text helpers of the PKCS#11 certificate store.
 */
final class CertUtil {
  private CertUtil() {
  }

  static String substring(String text, int begin, int end) {
    return text.substring(begin, end);
  }

  /** The text of a token field stored as a C string: what follows its first NUL is dropped. */
  static String decodeValue(String value) {
    int nul = value.indexOf('\0');
    // For example, "abc\0xy" gives "abc"; text with no NUL is returned whole.
    return nul < 0 ? value : value.substring(0, nul);
  }

  /** Drops the blanks that pad a token field. */
  static String normalize(String value) {
    return value.trim();
  }

  /**
   * UTF-8, the same encoding unwrapPem uses to read PEM bytes.
   */
  static byte[] toBytes(String text) {
    return text.getBytes(StandardCharsets.UTF_8);
  }

  /**
   * The PEM bytes are read as UTF-8 text before decoding with label.
   */
  static byte[] unwrapPem(byte[] pem, String label) throws IOException {
    return PemUtil.decode(new String(pem, StandardCharsets.UTF_8), label);
  }
}
