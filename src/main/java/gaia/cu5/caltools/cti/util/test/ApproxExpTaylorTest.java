package gaia.cu5.caltools.cti.util.test;

import gaia.cu5.caltools.cti.util.ApproxExpTaylor;
import gaia.cu5.caltools.cti.util.ApproximateExp;
import gaia.cu5.caltools.util.CalibrationToolsTestCase;

import java.util.Random;

import org.apache.commons.math4.core.jdkmath.AccurateMath;
import org.junit.Assert;
import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility to test the accuracy of the fast approximate exp(x) methods.
 */
public class ApproxExpTaylorTest extends CalibrationToolsTestCase {

    // Log
    private static final Logger LOGGER = LoggerFactory.getLogger(ApproxExpTaylorTest.class);

    // Precision at which to test
    private static final double PRECISION_AT_WHICH_TO_TEST = 1.0e-5;

    // Max exponent
    private static final double MAX_EXPONENT = 100.0d;

    // Seed (set fixed to be repeatable)
    private static final Random RNG = new Random( 123456789L);

    // Number of simulated values to use for the test
    private static final int NUMBER_OF_TEST_VALUES = 10000000;

    // Array used to store test values
    private final double[] xValue = new double[ NUMBER_OF_TEST_VALUES];

    // Array used to store "exact" exp(x) values
    private final double[] fullPrecisionExpValue = new double[ NUMBER_OF_TEST_VALUES];

    // Array used to store "approximate" exp(x) values
    private final double[] approximateExpValue = new double[ NUMBER_OF_TEST_VALUES];

    /**
     * Test of ApproximateExp methods using the approximate exp(x) method based on "Taylor's theorem".
     */
    @Test
    public void testApproximateValueMethod() {

        // Produce a set of random exponents in [0, MAX_EXPONENT)
        for (int i = 0; i < NUMBER_OF_TEST_VALUES; i++) {
            // Exponents are taken from [0, 100), so exp reaches roughly 2.7e43; the tolerance
            // therefore has to be relative.
            xValue[i] = MAX_EXPONENT * RNG.nextDouble();
        }

        // Start the stop-watch for full precision execution
        long startTime = System.currentTimeMillis();

        // Calculate the exact values
        for (int i = 0; i < NUMBER_OF_TEST_VALUES; i++) {
            // Computes the exact exp values that the approximation is later compared against, and
            // also gives the baseline timing.
            fullPrecisionExpValue[i] = AccurateMath.exp( xValue[i]);
        }

        // Stop the stop-watch
        long endTime = System.currentTimeMillis();

        // Show the time taken
        long fullPrecisionTimeTaken = endTime - startTime;
        LOGGER.info( "Set up " + NUMBER_OF_TEST_VALUES + " full precision values in " + fullPrecisionTimeTaken + " [ms].");

        // Set up the new utility to be tested
        ApproximateExp ae = new ApproxExpTaylor( MAX_EXPONENT, PRECISION_AT_WHICH_TO_TEST);

        // Start the stop-watch for approximate execution
        startTime = System.currentTimeMillis();

        // Calculate the approximate values
        for (int i = 0; i < NUMBER_OF_TEST_VALUES; i++) {
            approximateExpValue[i] = ae.value( xValue[i]);
        }

        // Stop the stop-watch
        endTime = System.currentTimeMillis();

        // Show the time taken
        long approxPrecisionTimeTaken = endTime - startTime;
        LOGGER.info( "Calculated " + NUMBER_OF_TEST_VALUES + " approximate exp(x) values in " + approxPrecisionTimeTaken + " [ms].");

        // Check that the relative error is always smaller than the precision at which we want to test.
        for (int i = 0; i < NUMBER_OF_TEST_VALUES; i++) {
            double expected = fullPrecisionExpValue[i];
            // Tolerance is scaled by the expected value, so this checks a relative error of 1e-5;
            // for example, the allowed gap at exp(10) of about 22026 is about 0.22.
            double tolerance = PRECISION_AT_WHICH_TO_TEST * expected;
            double actual = approximateExpValue[i];
            // Ten million assertions are made, and the first value out of tolerance fails the
            // test.
            Assert.assertEquals( expected, actual, tolerance);
        }
    }
}
