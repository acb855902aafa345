/*
 * Computes the natural log by splitting a double into its binary exponent and mantissa. log2 of
 * the mantissa is read from a table sampled over [1, 2], added to the exponent, and the sum is
 * scaled by ln 2. getInstance shares one 100000-sample table.
 */
package gaia.cu5.caltools.cti.util;

public class FastLogE {
    protected final int nSamples;
    private final double dx;
    private final double invdx;
    private final double b;
    protected double[] log2Samples;

    public static final double LN_2 = Math.log(2);
    public static final double LN_2_INV = 1 / LN_2;
    public static final double LOG10_2 = Math.log10(2);

    public static final double MIN_FAST_INPUT = 1.0;
    public static final double MAX_FAST_INPUT = 2.0;

    private static final FastLogE INSTANCE = new FastLogE(100000);

    public static FastLogE getInstance() {
        return INSTANCE;
    }

    public FastLogE(int nSamples) {
        this.nSamples = nSamples;
        dx = 1.0 / (nSamples - 1);
        invdx = 1.0 / dx;
        // b folds the shift to 1 and a rounding offset into one term, so lookup computes (x -
        // 1)·invdx + 0.5 and truncates it to the nearest sample; for example, with 100000 samples,
        // x 1.5 maps to index 50000.
        b = -1.0 * invdx + 0.5;
        precompute();
    }

    private void precompute() {
        log2Samples = new double[nSamples];
        for (int i = 0; i < nSamples - 1; i++) {
            double x = 1.0 + (double) i * dx;
            log2Samples[i] = actualLog2(x);
        }

        log2Samples[nSamples - 1] = actualLog2(2.0);
    }

    private double actualLog2(double x) {
        return Math.log(x) * LN_2_INV;
    }

    private double log2(double x) {

        // Split the IEEE 754 value into its unbiased exponent and a mantissa in [1, 2)
        long bits = Double.doubleToLongBits(x);
        long exponent = bits & 0x7ff0000000000000L;
        long mantissa = bits & 0x000fffffffffffffL;

        // Example: 12 has exponent 3 and mantissa 1.5, so the result is 3 + log2(1.5); this holds
        // for positive normal doubles.
        exponent >>= 52;

        exponent -= 1023;
        double result = exponent;

        mantissa |= 0x3FF0000000000000L;
        double xx = Double.longBitsToDouble(mantissa);

        result += lookup(xx);

        return result;
    }

    public double evaluate(double x) {
        return log2(x) * LN_2;
    }

    private double lookup(double x) {
        return log2Samples[(int) (x * invdx + b)];
    }

}
