package ValvaNix;

import org.bouncycastle.math.ec.rfc7748.X448Field;

/**
 * A point ready to be added: its value scaled by the denominator.
 */
class Scratch {
    Block value = new Block();
    /**
     * X448Field.create() sizes the array for one field element.
     */
    int[] denominator = X448Field.create();
}
