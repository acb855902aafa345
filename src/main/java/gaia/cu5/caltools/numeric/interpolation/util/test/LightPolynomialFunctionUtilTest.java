/*
 * Builds 50 noisy samples of one fixed quartic over [-2, 2] and feeds them to the clipped, plain
 * and RANSAC fitters. No test asserts on the result, so a test fails only if a fitting call
 * throws. The x positions and the choice of outliers come from unseeded Math.random, so only the
 * Gaussian noise repeats between runs.
 */
package gaia.cu5.caltools.numeric.interpolation.util.test;

import gaia.cu5.caltools.numeric.interpolation.LightPolynomialFunction;
import gaia.cu5.caltools.numeric.interpolation.util.LightPolynomialFunctionUtil;
import gaia.cu5.caltools.util.CalibrationToolsTestCase;

import java.util.Random;

import org.junit.Test;

public class LightPolynomialFunctionUtilTest extends CalibrationToolsTestCase {

    /**
     * Fixes the Gaussian noise draws; x values still differ on every run.
     */
    private static final long RNG_SEED = 323982389742983L;

    @Test
    public void testClipped() {
        LightPolynomialFunction poly = new LightPolynomialFunction(new double[] { 1.5, 1.345, 0.4623, 0.1573, 0.256 });
        // Fits only x^0, x^2 and x^3 (three parameters), so the model cannot follow the x and x^4
        // terms of poly, and the residuals contain that mismatch as well as the noise.
        int[] order = new int[] { 1, 0, 1, 1, 0 };
        double xmin = -2.0;
        double xmax = 2.0;
        int nObs = 50;
        double olFrac = 0.1;
        double clip = 3.0;
        // Noise sigma, also stored as every point's yerr, so all points carry equal weight in the
        // fit.
        double s = 0.5;
        Random random = new Random(RNG_SEED);
        double[] x = new double[nObs];
        double[] y = new double[nObs];
        double[] yerrs = new double[nObs];
        boolean[] outliers = new boolean[nObs];
        for (int n = 0; n < nObs; n++) {
            double xn = xmin + Math.random() * (xmax - xmin);
            double yn = poly.getValue(xn);
            // About olFrac (10%) of points get noise with sigma s*10 = 5 instead of 0.5, which
            // makes them outliers.
            double yerrn = 0;
            // Add some outliers to the data
            if (Math.random() < olFrac) {
                // Oultying values sampled from extended random distribution
                yerrn = random.nextGaussian() * s * 10;
            } else {
                yerrn = random.nextGaussian() * s;
            }
            x[n] = xn;
            y[n] = yn + yerrn;
            // Outliers still report yerr = s, so the clipper can find them only through their
            // large residuals.
            yerrs[n] = s;
        }

        // outliers starts all false; the call sets the flags in place, but the returned fit is not
        // used.
        LightPolynomialFunctionUtil.fitPolyClipped(order, x, y, yerrs, clip, outliers);

    }

    @Test
    public void testUnclipped() {
        LightPolynomialFunction poly = new LightPolynomialFunction(new double[] { 1.5, 1.345, 0.4623, 0.1573, 0.256 });
        int[] order = new int[] { 1, 1, 1, 1, 1 };
        double xmin = -2.0;
        double xmax = 2.0;
        int nObs = 50;
        double s = 0.5;
        Random random = new Random(RNG_SEED);
        double[] x = new double[nObs];
        double[] y = new double[nObs];
        double[] yerrs = new double[nObs];
        for (int n = 0; n < nObs; n++) {
            double xn = xmin + Math.random() * (xmax - xmin);
            double yn = poly.getValue(xn);
            double yerrn = 0;
            yerrn = random.nextGaussian() * s;
            x[n] = xn;
            y[n] = yn + yerrn;
            yerrs[n] = s;
        }

        // All five terms are included, so the model matches the true quartic and only the noise is
        // left in the residuals.
        LightPolynomialFunctionUtil.fitPoly(order, x, y, yerrs);

    }

    @Test
    public void testRansac() {
        LightPolynomialFunction poly = new LightPolynomialFunction(new double[] { 1.5, 1.345, 0.4623, 0.1573, 0.256 });
        int[] order = new int[] { 1, 0, 1, 1, 0 };
        double xmin = -2.0;
        double xmax = 2.0;
        int nObs = 50;
        double olFrac = 0.1;
        double clip = 3.0;
        double s = 0.5;
        Random random = new Random(RNG_SEED);
        double[] x = new double[nObs];
        double[] y = new double[nObs];
        double[] yerrs = new double[nObs];
        boolean[] outliers = new boolean[nObs];
        for (int n = 0; n < nObs; n++) {
            double xn = xmin + Math.random() * (xmax - xmin);
            double yn = poly.getValue(xn);
            double yerrn = 0;
            // Add some outliers to the data
            if (Math.random() < olFrac) {
                // Oultying values sampled from extended random distribution
                yerrn = random.nextGaussian() * s * 10;
            } else {
                yerrn = random.nextGaussian() * s;
            }
            x[n] = xn;
            y[n] = yn + yerrn;
            yerrs[n] = s;
        }

        // Order 3 becomes mask {1,1,1,1}: four points per sample over 1000 iterations, with
        // inliers where |residual| / 0.5 < 3, i.e. under 1.5.
        LightPolynomialFunctionUtil.fitPolyRansac(3, x, y, yerrs, clip);
        // The caller's outliers array is overwritten with the flags of the largest consensus set.
        LightPolynomialFunctionUtil.fitPolyRansac(order,
                x,
                y,
                yerrs,
                outliers,
                clip,
                1000);
    }
}
