/*
 * Checks that a MyHouseholderSpline built for 1000 data points, five knots and order 3 returns two
 * coefficient rows, each of length order + 1 + knot count. testGetCoefficients first calls the
 * constructor test to build its own instance, so it does not rely on the order in which JUnit runs
 * the tests.
 */
package gaia.cu5.caltools.numeric.interpolation.test;

import gaia.cu5.caltools.numeric.interpolation.MyHouseholderSpline;
import gaia.cu5.caltools.util.CalibrationToolsTestCase;

import org.junit.Assert;
import org.junit.Test;

/**
 * Test class for {@link MyHouseholderSpline}.
 */
public class MyHouseholderSplineTest extends CalibrationToolsTestCase {

    private static final int N_DATA = 1000;
    
    private static final int TEST_ORDER = 3;
    private static final int TEST_KNOTS = 5;

    private double[] xKnots;

    private MyHouseholderSpline myhsp;
    
    /**
     * Checks the shape of the returned coefficients and their errors.
     */
    @Test
    public void testGetCoefficients() {
        testMyHouseholderSpline();
        double[][] coeffsAndErrors = this.myhsp.getCoefficients();
        Assert.assertEquals(2, coeffsAndErrors.length);
        // With order 3 and five knots this is 3 + 1 + 5 = 9.
        final int expected =  TEST_ORDER + 1 + this.xKnots.length;
        
        // Params+errors
        for (int j=0; j<2; j++) {
            Assert.assertEquals(expected, coeffsAndErrors[j].length);
        }
    }

    /**
     * Tests the constructor.
     */
    @Test
    public void testMyHouseholderSpline() {
        // The knot values stay at Java's array default, so only the count of five affects the
        // expected length.
        this.xKnots = new double[TEST_KNOTS]; 
        this.myhsp = new MyHouseholderSpline(N_DATA, this.xKnots, TEST_ORDER);
    }
}
