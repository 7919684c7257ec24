package ValvaNix;

import org.bouncycastle.math.ec.rfc7748.X448Field;

/**
 * A point in extended coordinates (X:Y:Z:T): x = X/Z, y = Y/Z and T = X*Y/Z.
 */
class Accumulator {
    /**
     * Each coordinate is a field element, all zero until derive or copy sets it.
     */
    int[] x = X448Field.create();
    int[] y = X448Field.create();
    int[] z = X448Field.create();
    int[] t = X448Field.create();
}
