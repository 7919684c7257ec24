package ValvaNix;

import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Hashtable;

/**
 * A certificate, or a bare public key, with the properties of the store it came from.
 */
class CertificateHolder {
  public X509Certificate certificate;
  public PublicKey publicKey;
  /**
   * A raw Hashtable, so the types of its keys and values are not checked.
   */
  public Hashtable properties = new Hashtable();
}
