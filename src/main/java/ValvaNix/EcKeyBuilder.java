package ValvaNix;

import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters;
import org.bouncycastle.crypto.params.Ed448PrivateKeyParameters;
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters;
import org.bouncycastle.crypto.params.X448PrivateKeyParameters;

/**
 * Works out the public key of an Edwards or Montgomery curve private key, encoded as the content of
 * a BIT STRING.
 */
class EcKeyBuilder {
  /** The private key octets the public key is computed from. */
  public byte[] privateKey;
  public byte[] encoded;
  private String algorithm;

  public void setAlgorithm(String oid) {
    algorithm = oid;
  }

  public void build() {
    byte[] key;
    switch (algorithm) {
      // OIDs from RFC 8410: .112 Ed25519, .113 Ed448, .110 X25519. Any other OID is treated as
      // X448.
      case "1.3.101.112":
        key = new Ed25519PrivateKeyParameters(privateKey).generatePublicKey().getEncoded();
        break;
      case "1.3.101.113":
        key = new Ed448PrivateKeyParameters(privateKey).generatePublicKey().getEncoded();
        break;
      case "1.3.101.110":
        key = new X25519PrivateKeyParameters(privateKey).generatePublicKey().getEncoded();
        break;
      default:
        key = new X448PrivateKeyParameters(privateKey).generatePublicKey().getEncoded();
    }
    // The leading zero byte is the BIT STRING's unused-bits count, which is 0 for whole-byte keys.
    encoded = new byte[key.length + 1];
    System.arraycopy(key, 0, encoded, 1, key.length);
  }
}
