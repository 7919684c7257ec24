package ValvaNix;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Provider;
import java.security.spec.X509EncodedKeySpec;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Hex;
import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemReader;
import org.bouncycastle.util.io.pem.PemWriter;

/**
 * PEM and text helpers of the certificate stores.
 */
final class PemUtil {
  private static final Provider PROVIDER = new BouncyCastleProvider();

  private PemUtil() {
  }

  /** Whether the data is binary DER (a SEQUENCE) rather than text. */
  static boolean isDer(byte[] data) {
    // 0x30 is the tag of a DER SEQUENCE. Empty data is never taken for DER.
    return data.length > 0 && data[0] == 0x30;
  }

  /** Decodes data given as text; encoding 1 is base64. */
  static byte[] decodeText(int encoding, byte[] data) {
    // Only encoding 1 is accepted; any other value throws.
    if (encoding != 1) {
      throw new PkcsException("Unsupported encoding " + encoding);
    }
    try {
      // The MIME decoder skips line breaks and other characters outside the base64 alphabet.
      return Base64.getMimeDecoder().decode(data);
    } catch (IllegalArgumentException e) {
      // Malformed base64 becomes error 271.
      throw new PkcsException(e, 271, "Cannot open certificate store: " + e.getMessage());
    }
  }

  static boolean isBlank(String text) {
    return text == null || text.trim().isEmpty();
  }

  static String toText(byte[] data) {
    // Read as US-ASCII, each byte outside that range decodes as a replacement character.
    return new String(data, StandardCharsets.US_ASCII);
  }

  static byte[] pemEncode(byte[] der, String label) {
    StringWriter text = new StringWriter();
    try (PemWriter writer = new PemWriter(text)) {
      writer.writeObject(new PemObject(label, der));
    } catch (IOException e) {
      throw new PkcsException(e);
    }
    // A PEM text is pure ASCII, so this is its exact byte form.
    return text.toString().getBytes(StandardCharsets.US_ASCII);
  }

  static String hexString(byte[] data, int offset, int length) {
    // Two uppercase digits per byte, so {0x0A, 0xFF} gives "0AFF".
    return Hex.toHexString(data, offset, length).toUpperCase();
  }

  static String decodeString(byte[] data, String charset) {
    return new String(data, Charset.forName(charset));
  }

  /** The bytes, or none for null. */
  static byte[] unwrapBytes(byte[] data) {
    // Callers get an empty array instead of null.
    return data == null ? Constants.EMPTY_BYTES : data;
  }

  /** The DER of the text's first PEM block, which must have the label. */
  static byte[] decode(String text, String label) throws IOException {
    // Only the first block is read, and any that follow are ignored. Text without a block gives
    // null and throws below.
    PemObject block = new PemReader(new StringReader(text)).readPemObject();
    if (block == null || !block.getType().equals(label)) {
      throw new IOException("No " + label + " PEM block");
    }
    return block.getContent();
  }

  /** Loads a PUBLIC KEY block, of any algorithm the provider knows by its OID. */
  static void loadPublicKey(CertificateHolder holder, String pem)
      throws IOException, GeneralSecurityException {
    byte[] der = decode(pem, "PUBLIC KEY");
    // The key's algorithm is taken from its own encoding, not passed in, so the provider resolves
    // it by OID.
    String algorithm = SubjectPublicKeyInfo.getInstance(der).getAlgorithm().getAlgorithm().getId();
    holder.publicKey = KeyFactory.getInstance(algorithm, PROVIDER).generatePublic(new X509EncodedKeySpec(der));
  }
}
