package ValvaNix;

import org.bouncycastle.math.ec.rfc7748.X448Field;

/**
 * A table point as (x, y, d*x*y); until it is normalized all three are scaled by a common denominator.
 */
class Block {
    int[] x = X448Field.create();
    int[] y = X448Field.create();
    /**
     * z is the d*x*y term, not a denominator.
     */
    int[] z = X448Field.create();
}
