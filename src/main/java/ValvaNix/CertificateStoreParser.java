/*
 * Parses a text PKCS#11 store. Its first line is the Cryptoki library path, and the rest is an
 * encoded block that decodes to a DER structure with at least 14 children. Each child is stored
 * under a fixed PKCS11_ key in attributes. Child 9 becomes either a full certificate or a holder
 * carrying only a public key, and the attribute table is then attached to it. Callers read
 * certificateEntry, certificate and attributes after parseStore returns.
 */
package ValvaNix;

import java.util.Hashtable;

class CertificateStoreParser {

    /**
     * Set only when the store carries a full certificate; stays null when it holds a bare public
     * key.
     */
    public CertificateEntry certificateEntry = null;
    public CertificateHolder certificate = null;
    /**
     * Filled by parseStore and shared by reference with certificate.properties.
     */
    public Hashtable attributes = new Hashtable();

    public void parseStore(String store, String password) throws EdiException {
        try {
            // Turns \r\n and lone \r into \n, so the library path line ends at the first \n
            // whatever line endings the store used.
            store = store.replace("\r\n", "\n");
            store = store.replace("\r", "\n");
            int newline = store.indexOf("\n");
            if (newline < 0) {
                throw new EdiException(202, "Invalid PKCS#11 certificate store: PKCS#11 Cryptoki library missed.");
            } else {
                String libraryPath = store.substring(0, newline);
                String encoded = CertUtil.substring(store, newline + 1, store.length());
                byte[] data = PemUtil.decode(encoded, "SECURITY KEY");
                DerReader reader = new DerReader(data);
                reader.parse();
                int count = reader.getCount();
                // Children 0 through 13 are read unconditionally, so fewer than 14 is rejected; a
                // 15th child, the subject, is optional.
                if (count < 14) {
                    throw new EdiException(202, "Invalid PKCS#11 certificate store");
                } else {
                    TableUtil.put(this.attributes, "PKCS11_DLL_PATH", libraryPath);
                    TableUtil.put(this.attributes, "PKCS11_SLOT_ID", reader.getChild(0).getInt());
                    TableUtil.put(this.attributes, "PKCS11_SLOT_DESC", reader.getChild(1).getString());
                    TableUtil.put(this.attributes, "PKCS11_MANUFACTURER_ID", reader.getChild(2).getString());
                    TableUtil.put(this.attributes, "PKCS11_HARDWARE_VERSION", reader.getChild(3).getString());
                    TableUtil.put(this.attributes, "PKCS11_FIRMWARE_VERSION", reader.getChild(4).getString());
                    TableUtil.put(this.attributes, "PKCS11_TOKEN_LABEL", reader.getChild(5).getString());
                    TableUtil.put(this.attributes, "PKCS11_TOKEN_MANUFACTURER_ID", reader.getChild(6).getString());
                    TableUtil.put(this.attributes, "PKCS11_TOKEN_MODEL", reader.getChild(7).getString());
                    TableUtil.put(this.attributes, "PKCS11_SERIAL_NUMBER", reader.getChild(8).getString());
                    String publicKeyPem = CertUtil.decodeValue(reader.getChild(9).getString());
                    TableUtil.put(this.attributes, "PKCS11_PUBLIC_KEY_PEM", publicKeyPem);
                    TableUtil.put(this.attributes, "PKCS11_KEY_ID", reader.getChild(10).getString());
                    TableUtil.put(this.attributes, "PKCS11_CERT_NAME", CertUtil.normalize(reader.getChild(11).getString()));
                    // The handles must decode to decimal text; anything else makes Long.valueOf
                    // throw NumberFormatException, which the catch reports like any other failure.
                    TableUtil.put(this.attributes, "PKCS11_PRIVATE_KEY_HANDLE", Long.valueOf(CertUtil.normalize(CertUtil.decodeValue(reader.getChild(12).getString()))));
                    TableUtil.put(this.attributes, "PKCS11_PUBLIC_KEY_HANDLE", Long.valueOf(CertUtil.normalize(CertUtil.decodeValue(reader.getChild(13).getString()))));
                    if (reader.getCount() > 14) {
                        TableUtil.put(this.attributes, "PKCS11_CERT_SUBJECT", reader.getChild(14).getString());
                    }

                    // A value starting with a certificate PEM header is loaded as a full
                    // certificate; any other value is read as a public key into an otherwise empty
                    // holder.
                    if (publicKeyPem.startsWith("-----BEGIN CERTIFICATE-----")) {
                        this.certificateEntry = new CertificateEntry(CertUtil.unwrapPem(CertUtil.toBytes(publicKeyPem), "CERTIFICATE"));
                        this.certificate = this.certificateEntry.certificate;
                    } else {
                        this.certificate = new CertificateHolder();
                        PemUtil.loadPublicKey(this.certificate, publicKeyPem);
                    }

                    this.certificate.properties = this.attributes;
                }
            }
        } catch (Exception e) {
            // Every exception from the try, including the two EdiExceptions thrown above, is
            // rewrapped here with code 202 and this prefix.
            throw new EdiException(202, "Failed to parse PKCS11 certificate: " + EdiException.describe(e));
        }
    }

}
