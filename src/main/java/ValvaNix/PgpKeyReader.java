package ValvaNix;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Vector;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPPublicKeyRing;
import org.bouncycastle.openpgp.bc.BcPGPPublicKeyRingCollection;

/**
 * Reads OpenPGP transferable public keys (RFC 4880) with Bouncy Castle.
 */
class PgpKeyReader {
	/**
	 * Adds to keys the PGPPublicKey of each key ring in the first length bytes of data: its primary key,
	 * and its subkeys too when withSubkeys is set. What cannot be read is added to errors.
	 */
	static void read(byte[] data, int length, Vector keys, boolean withSubkeys, ErrorList errors) {
		try {
			// The copy stops at length, so later bytes of data are never read.
			for (PGPPublicKeyRing ring : new BcPGPPublicKeyRingCollection(Arrays.copyOf(data, length))) {
				for (Iterator<PGPPublicKey> it = ring.getPublicKeys(); it.hasNext();) {
					PGPPublicKey key = it.next();
					// Without withSubkeys, only the primary key of each ring is added.
					if (withSubkeys || key.isMasterKey())
						keys.add(key);
				}
			}
		} catch (IOException | PGPException e) {
			// Reading stops at the first failure. Keys added before it stay in keys.
			errors.add("The key block cannot be read: " + e.getMessage());
		}
	}
}
