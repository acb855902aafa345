/*
 * Approximates exp(x) by multiplying the tabulated exp at the grid point just below x by a Taylor
 * series for the remaining small step. When precision is zero it falls back to exact exp instead.
 */
package gaia.cu5.caltools.cti.util;

import org.apache.commons.math4.core.jdkmath.AccurateMath;

public class ApproxExpTaylor implements ApproximateExp {

    private static final int LUT_SIZE = 100000;

    /**
     * Each instance holds its own table, built with its own step size.
     */
    private final double[] LUT = new double[LUT_SIZE];

    private final double delta;

    private final double precision;

    /**
     * The grid splits [0, maxExponent) into LUT_SIZE steps, so value needs x in that range; with
     * precision 0 the table stays unfilled.
     */
    public ApproxExpTaylor(double maxExponent, double precision) {
        this.precision = precision;
        delta = maxExponent / LUT_SIZE;
        if (this.precision > 0) {
            double exponent = 0;
            for (int i = 0; i < LUT_SIZE; i++) {
                LUT[i] = AccurateMath.exp(exponent);
                exponent += delta;
            }
        }
    }

    @Override
    public double value(double x) {
        if (precision == 0) {
            return AccurateMath.exp(x);
        }

        // Nearest tabulated value below x, then a Taylor series for the remainder
        int index = (int) (x / delta);
        double lutValue = LUT[index];
        // Example: delta 1e-4 and x 0.00025 give index 2 and h 0.00005, so the result is
        // exp(0.0002) times exp(0.00005).
        double h = x - index * delta;


        double sum = 1 + h;
        int o = 2;
        double numerator = h * h;
        double denominator = o;
        double term = numerator / denominator;

        sum += term;
        // Terms keep being added until one falls within plus or minus precision.
        while ((term > precision) || (term < -precision)) {
            o = o + 1;
            denominator = denominator * o;
            numerator = numerator * h;
            term = numerator / denominator;
            sum += term;
        }

        return lutValue * sum;

    }

}
