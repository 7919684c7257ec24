/*
 * Checks two DER readers against encodings built with Bouncy Castle. DerSequenceParser splits a
 * sequence in the TSTInfo layout into five required fields and the optional fields after them.
 * CertificateStoreParser reads text made of a library path line and a PEM block holding a 15-field
 * sequence. store builds that text with a chosen public key PEM and private key handle, and
 * Pkcs12StoreTest supplies the key pair and certificate. Broken input must end in PkcsException,
 * or in EdiException with the store's message prefix.
 */
package ValvaNix;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import org.bouncycastle.asn1.ASN1Boolean;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1GeneralizedTime;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.DERUTF8String;
import org.junit.jupiter.api.Test;

class DerReadersTest {
  /**
   * Wraps the fields in one DER SEQUENCE and returns its encoding.
   */
  private static byte[] der(ASN1Encodable... fields) throws Exception {
    return new DERSequence(fields).getEncoded();
  }

  @Test
  void tstInfoParsesIntoItsFields() throws Exception {
    // An algorithm identifier sequence followed by 32 zero bytes as the digest.
    DERSequence imprint = new DERSequence(new ASN1Encodable[] {
        new DERSequence(new ASN1Encodable[] {
            new ASN1ObjectIdentifier("2.16.840.1.101.3.4.2.1"), DERNull.INSTANCE}),
        new DEROctetString(new byte[32])});
    BigInteger serial = new BigInteger("123456789012345678901234567890");
    ASN1Encodable[] mandatory = {new ASN1Integer(1), new ASN1ObjectIdentifier("1.2.3.4.1"),
        imprint, new ASN1Integer(serial), new ASN1GeneralizedTime("20240102030405Z")};

    DerSequenceParser tst = new DerSequenceParser();
    // The optional fields follow in order: accuracy, ordering, nonce, an explicit [0] for tsa and
    // an implicit [1] for extensions.
    tst.parse(der(mandatory[0], mandatory[1], mandatory[2], mandatory[3], mandatory[4],
        new DERSequence(new ASN1Integer(1)), ASN1Boolean.TRUE, new ASN1Integer(99),
        new DERTaggedObject(true, 0, new DERUTF8String("tsa")),
        new DERTaggedObject(false, 1, new DERSequence())));
    assertEquals(1, tst.version.getInt());
    assertEquals("1.2.3.4.1", tst.policy.oid);
    assertArrayEquals(imprint.getEncoded(), tst.messageImprint.encode());
    // content holds the raw big-endian integer bytes, which BigInteger reads back as the same
    // serial.
    assertEquals(serial, new BigInteger(tst.serialNumber.content));
    assertEquals("20240102030405Z", tst.genTime.getString());
    // The accuracy content is the inner encoding, INTEGER 1 written as 02 01 01.
    assertArrayEquals(new byte[] {2, 1, 1}, tst.accuracy.content);
    assertTrue(tst.ordering);
    assertEquals(99, tst.nonce.getInt());
    // Both tags keep the context-specific and constructed bits: [0] gives 0xa0 and [1] gives 0xa1.
    assertEquals(0xa0, tst.tsa.tag);
    assertEquals(0xa1, tst.extensions.tag);

    DerSequenceParser plain = new DerSequenceParser();
    // With only the five required fields, every optional field stays null.
    plain.parse(der(mandatory));
    assertNull(plain.accuracy);
    assertNull(plain.nonce);
    assertNull(plain.extensions);
  }

  @Test
  void truncatedOrMisplacedDerIsRefused() throws Exception {
    byte[] data = der(new ASN1Integer(1), new ASN1ObjectIdentifier("1.2.3"),
        new DERSequence(), new ASN1Integer(5), new ASN1GeneralizedTime("20240102030405Z"));
    assertThrows(PkcsException.class,
        () -> new DerSequenceParser().parse(Arrays.copyOf(data, data.length - 1)));
    // The second field is an INTEGER where an object identifier is expected.
    byte[] misplaced = der(new ASN1Integer(1), new ASN1Integer(2));
    assertThrows(PkcsException.class, () -> new DerSequenceParser().parse(misplaced));
  }

  private static String store(String publicKeyPem, String handle) throws Exception {
    // Field 0 is the INTEGER slot id 3, field 9 the public key PEM, field 11 a padded name, and
    // fields 12 and 13 the private and public key handles. The other fields are the text "field"
    // plus their index.
    ASN1Encodable[] fields = new ASN1Encodable[15];
    fields[0] = new ASN1Integer(3);
    for (int i = 1; i < 15; i++) {
      fields[i] = new DERUTF8String("field" + i);
    }
    fields[9] = new DERUTF8String(publicKeyPem);
    fields[11] = new DERUTF8String("  signer  ");
    fields[12] = new DERUTF8String(handle);
    fields[13] = new DERUTF8String("42");
    // The library path line ends in CRLF, and the sequence is wrapped in a PEM block labelled
    // SECURITY KEY.
    return "/usr/lib/pkcs11/token.so\r\n" + PemUtil.toText(PemUtil.pemEncode(der(fields), "SECURITY KEY"));
  }

  @Test
  void pkcs11StoreGivesItsAttributesAndCertificate() throws Exception {
    KeyPair pair = Pkcs12StoreTest.ecPair();
    X509Certificate cert = Pkcs12StoreTest.certificate(pair, "token", "SHA256withECDSA", "1.2.840.10045.4.3.2");
    CertificateStoreParser parser = new CertificateStoreParser();
    // The handle "17\0" still reads as 17, so a trailing NUL is accepted.
    parser.parseStore(store(PemUtil.toText(PemUtil.pemEncode(cert.getEncoded(), "CERTIFICATE")), "17\0"), "");
    assertEquals("/usr/lib/pkcs11/token.so", parser.attributes.get("PKCS11_DLL_PATH"));
    // The slot id comes back as Integer 3 and the handles as Long values. assertEquals compares
    // the boxed types as well as the numbers.
    assertEquals(3, parser.attributes.get("PKCS11_SLOT_ID"));
    assertEquals("field8", parser.attributes.get("PKCS11_SERIAL_NUMBER"));
    // The padded "  signer  " is trimmed.
    assertEquals("signer", parser.attributes.get("PKCS11_CERT_NAME"));
    assertEquals(17L, parser.attributes.get("PKCS11_PRIVATE_KEY_HANDLE"));
    assertEquals(42L, parser.attributes.get("PKCS11_PUBLIC_KEY_HANDLE"));
    assertEquals("field14", parser.attributes.get("PKCS11_CERT_SUBJECT"));
    assertEquals(cert, parser.certificateEntry.certificate.certificate);
    // The certificate's properties are the same map object as attributes, not a copy.
    assertTrue(parser.certificate.properties == parser.attributes);

    CertificateStoreParser keyOnly = new CertificateStoreParser();
    // A PUBLIC KEY block yields a public key but no certificate entry.
    keyOnly.parseStore(store(PemUtil.toText(PemUtil.pemEncode(pair.getPublic().getEncoded(), "PUBLIC KEY")), "17"), "");
    assertNull(keyOnly.certificateEntry);
    assertArrayEquals(pair.getPublic().getEncoded(), keyOnly.certificate.publicKey.getEncoded());
  }

  @Test
  void brokenPkcs11StoresFailWithTheStoreError() throws Exception {
    String good = store("key", "1");
    // The cases are: no line break, only the library line, a non-numeric handle, and a sequence
    // with a single field.
    for (String broken : new String[] {"no library line", good.substring(0, good.indexOf('\n') + 1),
        store("key", "not a handle"),
        "lib\n" + PemUtil.toText(PemUtil.pemEncode(der(new ASN1Integer(1)), "SECURITY KEY"))}) {
      // Each failure is wrapped in EdiException with the same message prefix.
      EdiException e = assertThrows(EdiException.class, () -> new CertificateStoreParser().parseStore(broken, ""));
      assertTrue(e.getMessage().startsWith("Failed to parse PKCS11 certificate: "), e.getMessage());
    }
  }
}
