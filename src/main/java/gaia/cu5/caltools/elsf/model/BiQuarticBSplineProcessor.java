/*
 * Evaluates a piecewise-quartic spline kernel. The three overloads of biQuarticBSplineProcessor
 * run the standard B-spline basis recursion over knot offsets spaced 0.5 apart around zz to give
 * six basis values, optionally with first and second derivatives. indefiniteIntegral gives the
 * closed-form running integral of a unit-area kernel on (-1.5, 1.5), and definiteIntegral
 * subtracts two such calls. All methods are static and keep no state; the overloads write into
 * caller-supplied arrays, which must hold at least six entries because index 5 is written.
 */
package gaia.cu5.caltools.elsf.model;

/**
 * BiQuatic Spline utility functions.
 * 
 */
public final class BiQuarticBSplineProcessor { // NOPMD
    /**
     * Four passes raise the degree from 0 to 4, leaving five quartic values before the final
     * pairing step turns them into six.
     */
    private static final int BSPLINE_ORDER = 4;
    /**
     * A equals the kernel's integral up to -1: 0.13333 * 0.5^5 = 1/240.
     */
    private static final double A = 1.0 / 240.0;
    private static final double B = 9.0 / 80.0;
    private static final double C = 23.0 / 30.0;

    /**
     * COMPUTE_SPLINE_VALUES.
     *
     * @param zz the zz
     * @param bq0 zeros the bq0
     */
    public static void biQuarticBSplineProcessor(final double zz, final double[] bq0) {
        // Offsets from zz to the knots on the right and left; entry i is set in pass i and reused
        // by all later passes, so each pass adds one knot 0.5 further out.
        double[] deltal = new double[4];
        double[] deltar = new double[4];
        // Degree-0 start is a single value of 1, and the recursion keeps the sum fixed: each old
        // value t0 * drl is split into dr * t0 and dl * t0, so the five values after the loop sum
        // to 1.
        bq0[0] = 1.0;

        for (int i = 0; i < BSPLINE_ORDER; i++) {
            deltar[i] = 0.5 * (i + 1) - zz;
            deltal[i] = zz + 0.5 * i;
            double s0 = 0;

            for (int j = 0; j <= i; j++) {
                final double dr = deltar[j];
                final double dl = deltal[i - j];

                // drl works out to 0.5 * (i + 1) for every j and zz, so it is never zero; for zz =
                // 0 and i = 0, dr = 0.5, dl = 0 and t0 = 2, giving bq0 = {1, 0}.
                final double drl = dr + dl;
                final double t0 = bq0[j] / drl;

                // bq0[j] is overwritten in place after t0 has been read from it, and s0 carries
                // the left share of value j into slot j + 1 on the next step or at the end of the
                // pass.
                bq0[j] = s0 + dr * t0;
                s0 = dl * t0;
            }

            bq0[i + 1] = s0;
        }

        // Pairing step: slot 5 takes the last value and each slot 1 to 4 becomes the sum of itself
        // and its lower neighbour, walking downward so bq0[i - 1] is still unpaired when read; the
        // six results sum to 2.
        bq0[5] = bq0[4];

        for (int i = 4; i > 0; i--) {
            bq0[i] += bq0[i - 1];
        }

    }

    /**
     * COMPUTE_SPLINE_VALUES AND COMPUTE_SPLINE_DERIVATIVES.
     *
     * @param zz the zz
     * @param bq0 zeros the bq0
     * @param bq1 ones the bq1
     */
    public static void biQuarticBSplineProcessor(final double zz, final double[] bq0, final double[] bq1) {
        double[] deltal = new double[4];
        double[] deltar = new double[4];
        bq0[0] = 1.0;
        // The constant start value has zero derivative.
        bq1[0] = 0.0;

        for (int i = 0; i < BSPLINE_ORDER; i++) {
            deltar[i] = 0.5 * (i + 1) - zz;
            deltal[i] = zz + 0.5 * i;
            double s0 = 0;
            double s1 = 0;

            for (int j = 0; j <= i; j++) {
                final double dr = deltar[j];
                final double dl = deltal[i - j];

                final double drl = dr + dl;
                final double t0 = bq0[j] / drl;
                final double t1 = bq1[j] / drl;

                bq0[j] = s0 + dr * t0;
                // Product rule: dr falls by 1 per unit of zz, so d(dr * t0)/dzz = -t0 + dr * t1,
                // while dl rises, giving +t0 in s1; drl is constant, so t1 is exactly the
                // derivative of t0.
                bq1[j] = s1 - t0 + dr * t1;
                s0 = dl * t0;
                s1 = t0 + dl * t1;
            }

            bq0[i + 1] = s0;
            bq1[i + 1] = s1;
        }

        bq0[5] = bq0[4];
        // Derivatives get the same pairing; because the values' sum is constant, the six
        // derivatives sum to 0.
        bq1[5] = bq1[4];

        for (int i = 4; i > 0; i--) {
            bq0[i] += bq0[i - 1];
            bq1[i] += bq1[i - 1];
        }

    }

    /**
     * COMPUTE_SPLINE_VALUES COMPUTE_SPLINE_DERIVATIVES AND COMPUTE_SPLINE_SECOND_DERIVATIVES.
     *
     * @param zz the zz
     * @param bq0 zeros the bq0
     * @param bq1 ones the bq1
     * @param bq2 twos the bq2
     */
    public static void biQuarticBSplineProcessor(final double zz, final double[] bq0, final double[] bq1, final double[] bq2) { // NOPMD

        double[] deltal = new double[4];
        double[] deltar = new double[4];

        bq0[0] = 1.0;
        // Zero second derivative for the constant start.
        bq2[0] = 0.0;
        bq1[0] = 0.0;

        for (int i = 0; i < BSPLINE_ORDER; i++) {
            deltar[i] = 0.5 * (i + 1) - zz;
            deltal[i] = zz + 0.5 * i;
            double s0 = 0;
            double s1 = 0;
            double s2 = 0;

            for (int j = 0; j <= i; j++) {
                final double dr = deltar[j];
                final double dl = deltal[i - j];

                final double drl = dr + dl;
                final double t0 = bq0[j] / drl;
                final double t1 = bq1[j] / drl;
                final double t2 = bq2[j] / drl;

                bq0[j] = s0 + dr * t0;
                bq1[j] = s1 - t0 + dr * t1;
                // bq2 holds half the second derivative during the recursion: the full product rule
                // gives -2 * t1 + dr * t2, and with every bq2 halved the factor becomes -1, as in
                // s2 = t1 + dl * t2.
                bq2[j] = s2 - t1 + dr * t2;
                s0 = dl * t0;
                s1 = t0 + dl * t1;
                s2 = t1 + dl * t2;
            }

            bq0[i + 1] = s0;
            bq1[i + 1] = s1;
            bq2[i + 1] = s2;
        }

        bq0[5] = bq0[4];
        bq1[5] = bq1[4];
        // Doubling during pairing turns the halved second derivatives back into full ones.
        bq2[5] = 2.0 * bq2[4];

        for (int i = 4; i > 0; i--) {
            bq0[i] += bq0[i - 1];
            bq1[i] += bq1[i - 1];
            bq2[i] = 2 * (bq2[i] + bq2[i - 1]);
        }

        // Slot 0 is not touched by the loop, which stops at i = 1, so it is doubled separately.
        bq2[0] = 2 * bq2[0];
    }

    /**
     * Utility method to estimate the indefinite integral of a B-spline.
     *
     * @param zz Value
     * @param includeDerivative whether the derivative is also returned
     * @return the double[]
     */
    public static double[] indefiniteIntegral(final double zz, final boolean includeDerivative) {

        // i is the running integral and f is the kernel value, its derivative; f stays 0 unless
        // requested.
        double i = 0.0;
        double f = 0.0;

        // Outside (-1.5, 1.5) the kernel is zero, so the integral is 0 on the left and the total
        // area 1 on the right.
        if (zz <= -1.5) {
            i = 0.0;
            if (includeDerivative) {
                f = 0.0;
            }
        }

        else if (zz >= 1.5) {

            i = 1.0;
            if (includeDerivative) {
                f = 0.0;
            }
        }

        else if (zz < -1.0) {
            // Each interior branch keeps the integral continuous at its breakpoints: at zz = -1
            // this piece gives 1/240 = A, and at zz = -0.5 the next one gives 0.13333 - 0.53333/32
            // = 0.11667, the constant that starts the middle piece.
            final double c4 = Math.pow(1.5 + zz, 4.0);
            final double c5 = c4 * (1.5 + zz);
            i = 0.13333333333333333 * c5;
            if (includeDerivative) {
                f = 0.6666666666666666 * c4;
            }
        }

        else if (zz < -0.5) {
            final double c4 = Math.pow(1.5 + zz, 4.0);
            final double c5 = c4 * (1.5 + zz);
            final double c41 = Math.pow(1.0 + zz, 4.0);
            final double c51 = c41 * (1.0 + zz);
            i = A + 0.13333333333333333 * c5 - 0.5333333333333333 * c51 - A;
            if (includeDerivative) {
                f = 0.6666666666666666 * c4 - 2.6666666666666665 * c41;
            }
        }

        else if (zz < 0.5) {
            // At zz = 0 the bracket is 0, so i = 0.11667 + 0.38333 = 0.5, half the area, and f =
            // 11/12.
            final double c4 = Math.pow(zz, 4.0);
            final double c5 = c4 * zz;
            i = 0.11666666666666667 + 0.08333333333333333 * (11.0 * zz - 8.0 * zz * zz * zz + 3.2 * c5)
                    + 0.38333333333333336;
            if (includeDerivative) {
                f = 0.08333333333333333 * (11.0 - 24.0 * zz * zz + 16.0 * c4);
            }
        }

        else if (zz < 1.0) {
            final double c4 = Math.pow(1.5 - zz, 4.0);
            final double c5 = c4 * (1.5 - zz);
            final double c41 = Math.pow(1.0 - zz, 4.0);
            final double c51 = c41 * (1.0 - zz);
            // Mirror of the -1 to -0.5 piece using 1.5 - zz; at zz = 0.5 it gives 0.88333 -
            // 0.13333 + 0.01667 + 0.11667 = 0.88333, matching the middle piece there.
            i = 0.8833333333333334 - 0.13333333333333333 * c5 + 0.5333333333333333 * c51 + 0.11666666666666667;
            if (includeDerivative) {
                f = 0.6666666666666666 * c4 - 2.6666666666666665 * c41;
            }
        }

        else {
            final double c4 = Math.pow(1.5 - zz, 4.0);
            final double c5 = c4 * (1.5 - zz);
            // At zz = 1.5, c5 is 0 and i = 0.99583 + 1/240 = 1, matching the right tail.
            i = 0.9958333333333335 - 0.13333333333333333 * c5 + A;
            if (includeDerivative) {
                f = 0.6666666666666666 * c4;
            }
        }

        // The array has a second entry only when includeDerivative is set, so callers may read [1]
        // only then.
        if (includeDerivative) {
            return new double[] { i, f };
        } else {
            return new double[] { i };
        }
    }

    /**
     * Utility method to estimate the definite integral across a B-spline.
     *
     * @param a Lower
     * @param b the b
     * @param includeDerivative whether the derivative is also returned
     * @return the double[]
     */
    public static double[] definiteIntegral(final double a, final double b, final boolean includeDerivative) {

        // Limits outside (-1.5, 1.5) fall into the 0 and 1 tails, and a > b gives a negative area.
        final double[] intA = indefiniteIntegral(a, includeDerivative);
        final double[] intB = indefiniteIntegral(b, includeDerivative);

        final double intAB = intB[0] - intA[0];

        if (includeDerivative) {
            // f(b) - f(a) is the derivative of the area when both limits shift by the same amount.
            final double ab = intB[1] - intA[1];
            return new double[] { intAB, ab };
        } else {
            return new double[] { intAB };
        }
    }

}
