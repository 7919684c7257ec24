package ValvaNix;

/**
 * A certificate of a store, with the private key that goes with it when the store holds one.
 */
class CertificateEntry {
  public CertificateHolder certificate = new CertificateHolder();
  /**
   * Null when the store holds no private key for the certificate.
   */
  public KeyHolder key;

  CertificateEntry(X509CertificateData data) {
    certificate.certificate = data.certificate;
  }

  /**
   * Parses the DER bytes, and the entry starts without a key.
   */
  CertificateEntry(byte[] der) {
    this(read(der));
  }

  private static X509CertificateData read(byte[] der) {
    X509CertificateData data = new X509CertificateData();
    data.parse(der);
    return data;
  }
}
