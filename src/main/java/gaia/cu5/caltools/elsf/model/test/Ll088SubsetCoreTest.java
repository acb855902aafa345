/*
 * JUnit tests for Ll088SubsetCore that build cores either with all-zero amplitudes or with random
 * amplitudes and weights from a fixed seed. They check its outputs against independent numerics: a
 * midpoint sum for the definite integral, central finite differences for first and second
 * derivatives, and sums of per-base results against the combined results. Each test sets
 * coefficients and weights, then the location, before evaluating, and testDerivatives swaps the
 * weights per component and then restores them. Some calls have no assertions and only show that
 * they run without throwing.
 */
package gaia.cu5.caltools.elsf.model.test;

import gaia.cu5.caltools.elsf.model.Ll088SubsetCore;
import gaia.cu5.caltools.util.CalibrationToolsTestCase;

import java.util.Random;

import org.junit.Assert;
import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Ll088SubsetCoreTest extends CalibrationToolsTestCase {

    /** To log */
    protected static final Logger LOGGER = LoggerFactory.getLogger(Ll088SubsetCoreTest.class);

    /**
     * Test method for {@link Ll088SubsetCore#computeValue}.
     */
    @Test
    public void testGetValues() {

        // All-zero amplitudes with one component; none of the calls below is asserted, so this
        // test fails only if one throws, covering arguments from -20 to 20.
        Ll088SubsetCore core = new Ll088SubsetCore();
        core.setBasisCoefficients(0., 5., 0.5, new double[1][1 + 70 + 6], new double[] { 1 }, new double[] { 1 });

        core.setBasisWeights(new double[] { 1 });

        core.setLocation(0);

        core.computeValue(5);
        core.computeValue(7);
        core.computeValue(-5);
        core.computeValue(-7);
        core.getAllBiquarticSplineValuesAndFirstDerivs(0, true);
        core.computeValueAndFirstDerivative(0);
        core.computeValueAndFirstSecondDerivatives(0);

        core.getAllBiquarticSplineValuesAndFirstDerivs(6, true);
        core.computeValueAndFirstDerivative(6);
        core.computeValueAndFirstSecondDerivatives(6);

        core.getAllBiquarticSplineValuesAndFirstDerivs(-6, true);
        core.computeValueAndFirstDerivative(-6);
        core.computeValueAndFirstSecondDerivatives(-6);

        core.getAllBiquarticSplineValuesAndFirstDerivs(20, true);
        core.computeValueAndFirstDerivative(20);
        core.computeValueAndFirstSecondDerivatives(20);

        core.computeValueAndFirstDerivative(new double[] { -20, -3, 1, 5, 14 });

        core.getKnotsN();
        core.getSplineKnotSpacing();

    }

    /**
     * Test method for {@link Ll088SubsetCore#definiteIntegral}.
     */
    @Test
    public void testGetIntegral() {

        // A fixed seed makes the random core and the outcome reproducible.
        Random rng = new Random(8587453L);

        final int nBasisComponents = 10;

        Ll088SubsetCore core = getRandomLl088SubsetCore(rng, nBasisComponents);

        core.setLocation(0.);

        // Result discarded; this only shows the call runs.
        core.indefiniteIntegral(5.);

        final double a = -30;
        final double b = +30;

        final double analyticIntegral = core.definiteIntegral(-30, 30)[0];

        double numericalIntegral = 0.;

        final double h = 0.0001;

        // Midpoint rule: each strip of width h is sampled at its centre, an error of order h
        // squared, and the sum is compared with element 0 of the analytic result within 1e-7.
        for (double x = -30; x < 30 - h; x += h) {
            final double y = core.computeValue(x + 0.5 * h);
            numericalIntegral += y * h;
        }

        Assert.assertEquals(analyticIntegral, numericalIntegral, 1e-7);

    }

    /**
     * Test method for
     * {@link Ll088SubsetCore#computeValueAndFirstDerivativeIncSmear(double, double)}.
     */
    @Test
    public void testSmear() {

        Ll088SubsetCore core = new Ll088SubsetCore();
        core.setBasisCoefficients(0., 5., 0.5, new double[1][1 + 70 + 6], new double[] { 1 }, new double[] { 1 });

        core.setBasisWeights(new double[] { 1 });

        core.setLocation(0);

        // Smear 3 and smear 0 are only run, not asserted.
        core.computeValueAndFirstDerivativeIncSmear(2, 3);
        core.computeValueAndFirstDerivativeIncSmear(2, 0);

    }

    /**
     * Test method for all the "per base" methods, that they are consistent with
     * all the standard summed methods.
     */
    @Test
    public void testPerBaseMethods() {

        Random rng = new Random(8587453L);

        final int nBasisComponents = 10;

        Ll088SubsetCore core = getRandomLl088SubsetCore(rng, nBasisComponents);

        double location = 0.;

        core.setLocation(location);

        for (int j = 0; j < 100; j++) {

            // 100 draws with a in [-5, 5), b in [a, a + 2) and smear in [-4, 4).
            final double a = 10 * (rng.nextDouble() - 0.5);
            final double b = a + 2 * rng.nextDouble();
            final double smear = 8 * (rng.nextDouble() - 0.5);

            double[] val = core.computeValueAndFirstDerivative(a);
            // One row per basis component; the rows summed must reproduce the combined value and
            // derivative within 1e-9.
            double[][] valsPerBase = core.computeValueAndFirstDerivativePerBase(a);

            double[] sum = new double[] { 0, 0 };

            for (int i = 0; i < nBasisComponents; i++) {
                sum[0] += valsPerBase[i][0];
                sum[1] += valsPerBase[i][1];
            }

            // assertArrayEquals also compares lengths, so the combined result must have exactly
            // two entries.
            Assert.assertArrayEquals(sum, val, 1e-9);

            double[][] valOnlyPerBase = core.computeValuePerBase(a);

            for (int i = 0; i < nBasisComponents; i++) {
                Assert.assertEquals(valsPerBase[i][0], valOnlyPerBase[i][0], 1e-9);
            }

            val = core.computeValueAndFirstDerivativeIncSmear(a, smear);
            valsPerBase = core.computeValueAndFirstDerivativeIncSmearPerBase(a, smear);

            sum = new double[] { 0, 0 };

            for (int i = 0; i < nBasisComponents; i++) {
                sum[0] += valsPerBase[i][0];
                sum[1] += valsPerBase[i][1];
            }

            Assert.assertArrayEquals(sum, val, 1e-9);

            // As with definiteIntegral below, the comparison with the two-entry sum requires this
            // call to return value and derivative.
            val = core.indefiniteIntegral(a);
            valsPerBase = core.indefiniteIntegralPerBase(a, true);

            sum = new double[] { 0, 0 };

            for (int i = 0; i < nBasisComponents; i++) {
                sum[0] += valsPerBase[i][0];
                sum[1] += valsPerBase[i][1];
            }

            Assert.assertArrayEquals(sum, val, 1e-9);

            val = core.definiteIntegral(a, b);
            valsPerBase = core.definiteIntegralPerBase(a, b, true);

            sum = new double[] { 0, 0 };

            for (int i = 0; i < nBasisComponents; i++) {
                sum[0] += valsPerBase[i][0];
                sum[1] += valsPerBase[i][1];
            }

            Assert.assertArrayEquals(sum, val, 1e-9);

        }

    }

    /**
     * Test various things to do with derivatives.
     */
    @Test
    public void testDerivatives() {

        Random rng = new Random(8587453L);

        final int nBasisComponents = 10;

        double[] basisWeights = new double[nBasisComponents];

        // The helper fills basisWeights in place, so this test holds the exact weights it later
        // restores.
        Ll088SubsetCore core = getRandomLl088SubsetCore(rng, nBasisComponents, basisWeights);

        final double h = 1e-4;
        final double deltaFirstDeriv = 1e-4;
        final double deltaSecondDeriv = 1e-4;

        for (int j = 0; j < 10000; j++) {
            // location and x are both drawn from [-2, 2).
            double location = 4 * (rng.nextDouble() - 0.5);
            core.setLocation(location);
            double x = 4 * (rng.nextDouble() - 0.5);

            double lsf0 = core.computeValue(x - h);
            double lsf1 = core.computeValue(x);
            double lsf2 = core.computeValue(x + h);

            // calculate first and second derivatives of model using finite difference
            double firstDerivFiniteDiff = (lsf2 - lsf0) / (2 * h);
            // Central differences: the first-derivative error is of order h squared, while the
            // second difference divides by h^2 = 1e-8, magnifying round-off; both are held to
            // 1e-4.
            double secondDerivFiniteDiff = (lsf2 - 2 * lsf1 + lsf0) / (h * h);

            // check first derivative from BSpline core
            double firstDerivAnalytic = core.computeValueAndFirstDerivative(x)[1];
            Assert.assertEquals(firstDerivAnalytic, firstDerivFiniteDiff, deltaFirstDeriv);

            // check first and second derivative from BSpline core
            firstDerivAnalytic = core.computeValueAndFirstSecondDerivatives(x)[1];
            // Called a second time at the same x, once per read index.
            double secondDerivAnalytic = core.computeValueAndFirstSecondDerivatives(x)[2];
            Assert.assertEquals(firstDerivAnalytic, firstDerivFiniteDiff, deltaFirstDeriv);
            Assert.assertEquals(secondDerivAnalytic, secondDerivFiniteDiff, deltaSecondDeriv);

            double[][] perBase = core.computeValueAndFirstDerivativePerBase(x);

            // check each base's first derivative with only that base weighted
            for (int b = 0; b < perBase.length; b++) {
                firstDerivAnalytic = perBase[b][1];

                // One-hot weights: only component b keeps its weight, so computeValue then gives
                // that component alone and its finite difference must match perBase[b][1].
                double[] basisWeightsTmp = new double[perBase.length];

                basisWeightsTmp[b] = basisWeights[b];

                core.setBasisWeights(basisWeightsTmp);

                lsf0 = core.computeValue(x - h);
                lsf2 = core.computeValue(x + h);
                firstDerivFiniteDiff = (lsf2 - lsf0) / (2 * h);

                Assert.assertEquals(firstDerivAnalytic, firstDerivFiniteDiff, deltaFirstDeriv);

            }

            // Restores all weights; otherwise only the last component would stay weighted for the
            // next iteration's checks.
            core.setBasisWeights(basisWeights);

        }

    }

    /**
     * Test method for all the computeValue "per base" methods.
     */
    @Test
    public void testValuesOnlyMethods() {

        Random rng = new Random(8587453L);

        final int nBasisComponents = 10;

        Ll088SubsetCore core = getRandomLl088SubsetCore(rng, nBasisComponents);

        double location = 0.;

        core.setLocation(location);

        for (int j = 0; j < 100; j++) {

            final double a = 10 * (rng.nextDouble() - 0.5);
            final double b = a + 2 * rng.nextDouble();
            final double smear = 8 * (rng.nextDouble() - 0.5);

            double[][] valPerBase = core.computeValuePerBase(a);
            double[][] valAndDerivPerBase = core.computeValueAndFirstDerivativePerBase(a);

            // Only row 0's length is checked: value-only rows hold one entry and
            // value-and-derivative rows hold two.
            Assert.assertEquals(valPerBase[0].length, 1);
            Assert.assertEquals(valAndDerivPerBase[0].length, 2);

            for (int i = 0; i < nBasisComponents; i++) {
                Assert.assertEquals(valPerBase[i][0], valAndDerivPerBase[i][0], 1e-9);
            }

            valPerBase = core.computeValueIncSmearPerBase(a, smear);
            valAndDerivPerBase = core.computeValueAndFirstDerivativeIncSmearPerBase(a, smear);
            Assert.assertEquals(valPerBase[0].length, 1);
            Assert.assertEquals(valAndDerivPerBase[0].length, 2);

            for (int i = 0; i < nBasisComponents; i++) {
                Assert.assertEquals(valPerBase[i][0], valAndDerivPerBase[i][0], 1e-9);
            }

            // The boolean selects whether the derivative column is returned.
            valPerBase = core.definiteIntegralPerBase(a, b, false);
            valAndDerivPerBase = core.definiteIntegralPerBase(a, b, true);
            Assert.assertEquals(valPerBase[0].length, 1);
            Assert.assertEquals(valAndDerivPerBase[0].length, 2);

            for (int i = 0; i < nBasisComponents; i++) {
                Assert.assertEquals(valPerBase[i][0], valAndDerivPerBase[i][0], 1e-9);
            }

        }

    }

    /** Generate random {@link Ll088SubsetCore} instance */
    private static Ll088SubsetCore getRandomLl088SubsetCore(Random rng, int nBasisComponents) {
        // A fresh weights array is filled and dropped when the caller does not need it.
        return getRandomLl088SubsetCore(rng, nBasisComponents, new double[nBasisComponents]);
    }

    /** Generate random {@link Ll088SubsetCore} instance */
    private static Ll088SubsetCore getRandomLl088SubsetCore(Random rng, int nBasisComponents, double[] basisWeights) {

        Ll088SubsetCore core = new Ll088SubsetCore();

        // 105 amplitudes per component (6 + 70 + 29), and alpha, beta and knotSpacing are passed
        // unchanged to setBasisCoefficients.
        final int nBiquarticSplines = 6 + 70 + 29;
        final double alpha = 5.;
        final double beta = 20.25;
        final double knotSpacing = 0.375;

        double[][] biquarticSplineAmplitudes = new double[nBasisComponents][nBiquarticSplines];
        double[] leftTailAmplitudes = new double[nBasisComponents];
        double[] rightTailAmplitudes = new double[nBasisComponents];

        for (int i = 0; i < nBasisComponents; i++) {
            // The caller's basisWeights array is written here; all draws are uniform in [0, 1) and
            // taken in a fixed order, so one seed gives one core.
            basisWeights[i] = rng.nextDouble();
            for (int j = 0; j < nBiquarticSplines; j++) {
                biquarticSplineAmplitudes[i][j] = rng.nextDouble();
            }
            leftTailAmplitudes[i] = rng.nextDouble();
            rightTailAmplitudes[i] = rng.nextDouble();
        }

        core.setBasisCoefficients(alpha, beta, knotSpacing, biquarticSplineAmplitudes, leftTailAmplitudes,
                rightTailAmplitudes);

        core.setBasisWeights(basisWeights);

        return core;

    }

}
