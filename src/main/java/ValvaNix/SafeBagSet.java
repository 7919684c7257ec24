package ValvaNix;

import java.util.Vector;

/**
 * The safe bags of a PKCS#12 SafeContents.
 */
@SuppressWarnings("serial")
class SafeBagSet extends Vector<SafeBag> {
  /** Contents that do not decode (as after a wrong password) cannot open the store. */
  public void parse(byte[] data) {
    try {
      ApplicationException contents = new ApplicationException();
      // The SafeContents must be an outer SEQUENCE.
      contents.tag = 48;
      contents.parse(data);
      Asn1Object.readElements(contents.content, 0, SafeBag::new, this);
    } catch (RuntimeException e) {
      throw new PkcsException(e, 271, "Cannot open certificate store: " + e.getMessage());
    }
  }
}
