package ValvaNix;

/**
 * A private key, as its PEM text.
 */
class KeyHolder {
  /**
   * Empty until a key is read.
   */
  public String pem = "";
}
