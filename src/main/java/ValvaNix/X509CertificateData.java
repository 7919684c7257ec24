/*
 * Parses DER bytes into a platform X509Certificate kept in a public field, and turns a parse
 * failure into a PkcsException.
 */
package ValvaNix;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * An X.509 certificate read from its DER.
 */
class X509CertificateData {
  public X509Certificate certificate;

  public void parse(byte[] der) {
    try {
      // The field is assigned only after generateCertificate returns, so a failed parse leaves any
      // earlier certificate in place.
      certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
          .generateCertificate(new ByteArrayInputStream(der));
    } catch (CertificateException e) {
      throw new PkcsException(e, 271, "Cannot open certificate store: " + e.getMessage());
    }
  }
}
