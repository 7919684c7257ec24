package ValvaNix;

import java.math.BigInteger;
import org.bouncycastle.math.ec.rfc7748.X448Field;
import org.bouncycastle.util.encoders.Hex;

/**
 * Arithmetic of the Ed448 tables. Field elements of GF(2^448-2^224-1) are int[16] of 28-bit limbs
 * (Bouncy Castle's X448Field); points lie on x^2 + y^2 = 1 + d*x^2*y^2 with d = -39081; scalars are
 * arrays of 32-bit words, least significant first.
 */
class Arithmetic {
    /** The RFC 8032 base point: y little-endian, with the low bit of x as the top bit. */
    private static final String BASE_POINT = "14fa30f25b790898adc8d74e2c13bdfdc4397ce61cffd33a"
        + "d7c2a0051e9c78874098a36c7373ea4b62c7c9563720768824bcb66e71463f6900";
    /**
     * d = -39081, so timesD multiplies by 39081 and then negates.
     */
    private static final int MINUS_D = 39081;

    /** Sets the seed to the base point. */
    static void initialize(Seed seed) {
        seed.encoded = Hex.decode(BASE_POINT);
    }

    /** Decodes the seed's point into cell. */
    static void derive(Cell cell, Seed seed) throws CryptoException {
        int[] u = X448Field.create();
        int[] v = X448Field.create();
        // decode reads the first 56 bytes as y. Byte 56 carries only the sign of x.
        X448Field.decode(seed.encoded, 0, cell.y);
        X448Field.sqr(cell.y, u);
        timesD(u, v);
        // This leaves u = y^2 - 1 and v = d*y^2 - 1.
        X448Field.subOne(u);
        X448Field.subOne(v);
        // x = sqrt((y^2 - 1) / (d*y^2 - 1)), the root whose low bit is the encoded sign
        if (!X448Field.sqrtRatioVar(u, v, cell.x)) {
            throw new CryptoException("The seed is not a point of the curve.");
        }
        // Normalized, the low bit of limb 0 is the parity of x.
        X448Field.normalize(cell.x);
        // The top bit of byte 56 is the sign. Negating a nonzero x flips its parity.
        if ((cell.x[0] & 1) != (seed.encoded[56] >>> 7 & 1)) {
            X448Field.negate(cell.x, cell.x);
        }
    }

    /** Sets p to the cell's point. */
    static void derive(Accumulator p, Cell cell) {
        copy(p.x, cell.x);
        copy(p.y, cell.y);
        // With Z = 1, X and Y are the affine coordinates and T = x*y.
        X448Field.one(p.z);
        X448Field.mul(cell.x, cell.y, p.t);
    }

    /** Doubles the cell's point: x' = 2xy / (x^2 + y^2), y' = (y^2 - x^2) / (2 - x^2 - y^2). */
    static void step(Cell cell) {
        int[] xx = X448Field.create();
        int[] yy = X448Field.create();
        int[] sum = X448Field.create();
        int[] rest = X448Field.create();
        int[] inverse = X448Field.create();
        X448Field.sqr(cell.x, xx);
        X448Field.sqr(cell.y, yy);
        plus(xx, yy, sum);
        // This overwrites yy, so the sum has to be taken first.
        X448Field.sub(yy, xx, yy);
        X448Field.negate(sum, rest);
        X448Field.addOne(rest);
        X448Field.addOne(rest);
        // One inversion serves both coordinates. With inverse = 1/(sum*rest), x' =
        // 2xy*rest*inverse and y' = (y^2 - x^2)*sum*inverse.
        X448Field.mul(sum, rest, xx);
        X448Field.inv(xx, inverse);
        X448Field.mul(cell.x, cell.y, xx);
        plus(xx, xx, xx);
        X448Field.mul(xx, rest, xx);
        X448Field.mul(xx, inverse, cell.x);
        X448Field.mul(yy, sum, yy);
        X448Field.mul(yy, inverse, cell.y);
    }

    /** Doubles p (the extended doubling of Hisil, Wong, Carter and Dawson, a = 1). */
    static void twice(Accumulator p) {
        int[] a = X448Field.create();
        int[] b = X448Field.create();
        int[] c = X448Field.create();
        int[] e = X448Field.create();
        int[] f = X448Field.create();
        int[] g = X448Field.create();
        int[] h = X448Field.create();
        X448Field.sqr(p.x, a);
        X448Field.sqr(p.y, b);
        X448Field.sqr(p.z, c);
        // C = 2*Z^2.
        plus(c, c, c);
        plus(p.x, p.y, e);
        X448Field.sqr(e, e);
        X448Field.sub(e, a, e);
        X448Field.sub(e, b, e);
        // With a = 1, D = A, so G = A + B, F = G - C and H = A - B. E above is (X+Y)^2 - A - B =
        // 2XY.
        plus(a, b, g);
        X448Field.sub(g, c, f);
        X448Field.sub(a, b, h);
        finish(p, e, f, g, h);
    }

    /** Adds q to p (the unified extended addition of Hisil, Wong, Carter and Dawson, a = 1). */
    static void add(Accumulator p, Scratch q) {
        int[] a = X448Field.create();
        int[] b = X448Field.create();
        int[] c = X448Field.create();
        int[] d = X448Field.create();
        int[] e = X448Field.create();
        int[] f = X448Field.create();
        int[] g = X448Field.create();
        int[] h = X448Field.create();
        X448Field.mul(p.x, q.value.x, a);
        X448Field.mul(p.y, q.value.y, b);
        // q's z already holds d*T, so C = d*T1*T2 takes one multiplication.
        X448Field.mul(p.t, q.value.z, c);
        // q's denominator is its Z.
        X448Field.mul(p.z, q.denominator, d);
        plus(p.x, p.y, e);
        plus(q.value.x, q.value.y, h);
        X448Field.mul(e, h, e);
        X448Field.sub(e, a, e);
        X448Field.sub(e, b, e);
        X448Field.sub(d, c, f);
        plus(d, c, g);
        X448Field.sub(b, a, h);
        finish(p, e, f, g, h);
    }

    /** Subtracts q from p. */
    static void subtract(Accumulator p, Scratch q) {
        Scratch negated = new Scratch();
        // -(x, y) is (-x, y). The d*x*y term changes sign with x, while y and the denominator do
        // not.
        X448Field.negate(q.value.x, negated.value.x);
        copy(negated.value.y, q.value.y);
        X448Field.negate(q.value.z, negated.value.z);
        copy(negated.denominator, q.denominator);
        add(p, negated);
    }

    /** Sets s to p as (X, Y, d*T) over the denominator Z. */
    static void normalize(Scratch s, Accumulator p) {
        copy(s.value.x, p.x);
        copy(s.value.y, p.y);
        // d*T is stored so that add needs no multiplication by d.
        timesD(p.t, s.value.z);
        copy(s.denominator, p.z);
    }

    static void copy(Cell to, Cell from) {
        copy(to.x, from.x);
        copy(to.y, from.y);
    }

    static void copy(Accumulator to, Accumulator from) {
        copy(to.x, from.x);
        copy(to.y, from.y);
        copy(to.z, from.z);
        copy(to.t, from.t);
    }

    static void copy(Block to, Block from) {
        copy(to.x, from.x);
        copy(to.y, from.y);
        copy(to.z, from.z);
    }

    static void copy(int[] to, int[] from) {
        X448Field.copy(from, 0, to, 0);
    }

    /** Sets product to a * b. */
    static void multiply(int[] product, int[] a, int[] b) {
        X448Field.mul(a, b, product);
    }

    /** Reduces a field element to its canonical form. */
    static void reduce(int[] x) {
        X448Field.normalize(x);
    }

    /** Nonzero when the field element is zero, which no inverse can be. */
    static int check(int[] x) {
        int[] canonical = X448Field.create();
        // The work is done on a copy, so x is left unreduced.
        copy(canonical, x);
        X448Field.normalize(canonical);
        return X448Field.isZero(canonical);
    }

    /** Sets inverses[i] to 1 / values[i] for i below count, with one field inversion. */
    static void invertAll(int[][] inverses, int[][] values, int count) {
        // products[i] = values[0]*...*values[i]. count must be at least 1, and no value may be
        // zero, since one zero makes the whole product zero.
        int[][] products = new int[count][];
        products[0] = X448Field.create();
        copy(products[0], values[0]);
        for (int i = 1; i < count; i++) {
            products[i] = X448Field.create();
            X448Field.mul(products[i - 1], values[i], products[i]);
        }
        int[] inverse = X448Field.create();
        X448Field.inv(products[count - 1], inverse);
        for (int i = count - 1; i > 0; i--) {
            // Here inverse = 1/(values[0]*...*values[i]). For values a, b: inverses[1] = a/(ab) =
            // 1/b, then inverse = b/(ab) = 1/a.
            X448Field.mul(inverse, products[i - 1], inverses[i]);
            X448Field.mul(inverse, values[i], inverse);
        }
        copy(inverses[0], inverse);
    }

    /**
     * Reduces the length words at offset modulo the modulus of params; the result fills the words from
     * offset and the words above it are cleared.
     */
    static void scramble(int[] words, int length, int offset, Params params) {
        // With wordCount 2 and topBit 5, the modulus is 2^37 minus the terms.
        BigInteger modulus = BigInteger.ONE.shiftLeft(32 * (params.wordCount - 1) + params.topBit)
            .subtract(toNumber(params.terms, 0, params.termCount));
        BigInteger value = toNumber(words, offset, length).mod(modulus);
        for (int i = 0; i < length; i++) {
            // Words above the residue's size come out zero.
            words[offset + i] = value.shiftRight(32 * i).intValue();
        }
    }

    /**
     * Sets the length words of out at offset to the words of in plus sign times the termCount words of
     * terms, modulo 2^(32*length).
     */
    static void reduceInto(int[] out, int offset, int[] in, int length, int[] terms, int termCount, int sign) {
        long carry = 0;
        for (int i = 0; i < length; i++) {
            // Words of terms past termCount count as zero. The arithmetic shift carries a borrow
            // as -1, so sign = -1 subtracts. The carry out of the top word is dropped.
            carry += (in[i] & 0xffffffffL) + (i < termCount ? sign * (terms[i] & 0xffffffffL) : 0);
            out[offset + i] = (int) carry;
            carry >>= 32;
        }
    }

    private static BigInteger toNumber(int[] words, int offset, int length) {
        BigInteger value = BigInteger.ZERO;
        for (int i = length - 1; i >= 0; i--) {
            // Words are unsigned, with the most significant at the highest index.
            value = value.shiftLeft(32).or(BigInteger.valueOf(words[offset + i] & 0xffffffffL));
        }
        return value;
    }

    /** X = E*F, Y = G*H, T = E*H, Z = F*G: the last step of doubling and addition. */
    private static void finish(Accumulator p, int[] e, int[] f, int[] g, int[] h) {
        X448Field.mul(e, f, p.x);
        X448Field.mul(g, h, p.y);
        X448Field.mul(e, h, p.t);
        X448Field.mul(f, g, p.z);
    }

    private static void timesD(int[] x, int[] result) {
        X448Field.mul(x, MINUS_D, result);
        X448Field.negate(result, result);
    }

    private static void plus(int[] a, int[] b, int[] sum) {
        X448Field.add(a, b, sum);
        // Carrying after the addition keeps the limbs bounded before they are multiplied.
        X448Field.carry(sum);
    }
}
