package ValvaNix;

import org.bouncycastle.math.ec.rfc7748.X448Field;

/**
 * A point in affine coordinates (x, y).
 */
class Cell {
    /**
     * Each coordinate is an X448 field element in X448Field's int-array form.
     */
    int[] x = X448Field.create();
    int[] y = X448Field.create();
}
