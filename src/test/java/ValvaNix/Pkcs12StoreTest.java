package ValvaNix;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import java.util.Date;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.TBSCertificate;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V1TBSCertificateGenerator;
import org.bouncycastle.util.io.pem.PemReader;
import org.junit.jupiter.api.Test;

class Pkcs12StoreTest {
  /** A self-signed certificate of the pair, signed with the algorithm (name and OID). */
  static X509Certificate certificate(KeyPair pair, String name, String algorithm, String oid)
      throws Exception {
    org.bouncycastle.asn1.x509.AlgorithmIdentifier signed =
        new org.bouncycastle.asn1.x509.AlgorithmIdentifier(new ASN1ObjectIdentifier(oid));
    V1TBSCertificateGenerator tbs = new V1TBSCertificateGenerator();
    tbs.setSerialNumber(new ASN1Integer(7));
    tbs.setSignature(signed);
    tbs.setIssuer(new X500Name("CN=" + name));
    tbs.setSubject(new X500Name("CN=" + name));
    tbs.setStartDate(new Time(new Date(0)));
    tbs.setEndDate(new Time(new Date(4102444800000L)));
    tbs.setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(pair.getPublic().getEncoded()));
    TBSCertificate body = tbs.generateTBSCertificate();
    Signature signer = Signature.getInstance(algorithm);
    signer.initSign(pair.getPrivate());
    signer.update(body.getEncoded());
    byte[] der = new DERSequence(new ASN1Encodable[] {body, signed, new DERBitString(signer.sign())})
        .getEncoded();
    return (X509Certificate) CertificateFactory.getInstance("X.509")
        .generateCertificate(new java.io.ByteArrayInputStream(der));
  }

  static KeyPair ecPair() throws Exception {
    KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
    generator.initialize(256);
    return generator.generateKeyPair();
  }

  private static byte[] store(KeyStore.Entry trusted, KeyStore.Entry keyed) throws Exception {
    KeyStore store = KeyStore.getInstance("PKCS12");
    store.load(null, null);
    char[] password = "secret".toCharArray();
    if (trusted != null) {
      store.setEntry("ca", trusted, null);
    }
    if (keyed != null) {
      store.setEntry("me", keyed, new KeyStore.PasswordProtection(password));
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    store.store(out, password);
    return out.toByteArray();
  }

  private static byte[] pemContent(String pem) throws Exception {
    return new PemReader(new java.io.StringReader(pem)).readPemObject().getContent();
  }

  @Test
  void loadsAPbes2StoreAndPairsTheKeyWithItsOwnCertificate() throws Exception {
    KeyPair caPair = ecPair();
    KeyPair pair = ecPair();
    X509Certificate ca = certificate(caPair, "ca", "SHA256withECDSA", "1.2.840.10045.4.3.2");
    X509Certificate mine = certificate(pair, "me", "SHA256withECDSA", "1.2.840.10045.4.3.2");
    byte[] data = store(new KeyStore.TrustedCertificateEntry(ca),
        new KeyStore.PrivateKeyEntry(pair.getPrivate(), new Certificate[] {mine}));

    Pkcs12Store p12 = new Pkcs12Store();
    p12.load(data, "secret");
    assertEquals(2, p12.certificates.size());
    assertTrue(p12.friendlyNames.contains("me"));
    int index = p12.friendlyNames.indexOf("me");
    assertTrue(((String) p12.localKeyIds.get(index)).matches("[0-9A-F]+"));
    assertEquals(p12.localKeyIds.get(index), p12.keyLocalKeyIds.get(0));
    assertEquals("me", p12.keyFriendlyNames.get(0));
    assertEquals(mine, p12.primaryCertificate.certificate.certificate);

    String pem = p12.getPrivateKey().pem;
    assertTrue(pem.startsWith("-----BEGIN PRIVATE KEY-----"));
    ECPrivateKey key = (ECPrivateKey) KeyFactory.getInstance("EC")
        .generatePrivate(new PKCS8EncodedKeySpec(pemContent(pem)));
    assertEquals(((ECPrivateKey) pair.getPrivate()).getS(), key.getS());
  }

  @Test
  void loadsALegacyPbes1StoreAndAddsTheEd25519PublicKey() throws Exception {
    KeyPair pair = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
    X509Certificate mine = certificate(pair, "ed", "Ed25519", "1.3.101.112");
    byte[] data;
    System.setProperty("keystore.pkcs12.legacy", "");
    try {
      data = store(null, new KeyStore.PrivateKeyEntry(pair.getPrivate(), new Certificate[] {mine}));
    } finally {
      System.clearProperty("keystore.pkcs12.legacy");
    }
    // The certificates are encrypted with pbeWithSHAAnd40BitRC2-CBC.
    assertTrue(org.bouncycastle.util.encoders.Hex.toHexString(data).contains("060a2a864886f70d010c0106"));

    Pkcs12Store p12 = new Pkcs12Store();
    p12.load(java.util.Base64.getMimeEncoder().encode(data), "secret");
    assertEquals(mine, p12.primaryCertificate.certificate.certificate);
    org.bouncycastle.asn1.pkcs.PrivateKeyInfo info =
        org.bouncycastle.asn1.pkcs.PrivateKeyInfo.getInstance(pemContent(p12.getPrivateKey().pem));
    byte[] publicKey = pair.getPublic().getEncoded();
    assertArrayEquals(Arrays.copyOfRange(publicKey, publicKey.length - 32, publicKey.length),
        info.getPublicKeyData().getOctets());
    assertEquals(BigInteger.ONE, info.getVersion().getValue());
  }

  @Test
  void aWrongPasswordOrBrokenStoreIsRefused() throws Exception {
    byte[] data = store(new KeyStore.TrustedCertificateEntry(
        certificate(ecPair(), "ca", "SHA256withECDSA", "1.2.840.10045.4.3.2")), null);
    PkcsException wrong = assertThrows(PkcsException.class, () -> new Pkcs12Store().load(data, "wrong"));
    assertEquals(271, wrong.getCode());
    assertThrows(PkcsException.class,
        () -> new Pkcs12Store().load(Arrays.copyOf(data, data.length - 40), "secret"));
  }
}
