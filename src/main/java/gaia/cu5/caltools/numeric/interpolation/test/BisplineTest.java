/*
 * Checks the tensor-product B-spline surface class: construction, knot storage, coefficient array
 * size, model values with and without uncertainties, and the analytic first and second partial
 * derivatives. Each test rebuilds its knots and, where needed, its parameters through
 * setUpKnotArrays then setUpSplineParameters, in that order because the parameter count depends on
 * the knot count. A model value at a point is the dot product of the array filled by
 * setBisplineCoeffs with the parameters, so derivatives are checked by filling that array with
 * derivative orders and comparing against central finite differences of plain values. Inputs come
 * from Math.random, so they differ between runs.
 */
package gaia.cu5.caltools.numeric.interpolation.test;

import gaia.cu5.caltools.numeric.interpolation.Bispline;
import gaia.cu5.caltools.util.CalibrationToolsTestCase;

import org.junit.Assert;
import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class to test the Bispline class.
 */
public class BisplineTest extends CalibrationToolsTestCase {
    
    /** The log. */
    protected Logger log = LoggerFactory.getLogger(BisplineTest.class);
    
    /** The min x coord. */
    private static final double X_MIN = -1.0;
    
    /** The max x coord. */
    private static final double X_MAX = 1.0;
    
    /** The min y coord. */
    private static final double Y_MIN = -1.0;
    
    /** The max y coord. */
    private static final double Y_MAX = 1.0;
    
    /** The x spline order. */
    private static final int X_SPLINE_ORDER = 3;
    
    /** The y spline order. */
    private static final int Y_SPLINE_ORDER = 3;
    
    /** The x finite difference. */
    private static final double FINITE_DIFF_X = 1.0E-4;
    
    /** The y finite difference. */
    private static final double FINITE_DIFF_Y = 1.0E-4;
    
    /** The x knots. */
    private double[] xKnots;
    
    /** The y knots. */
    private double[] yKnots;

    /** the bispline parameters. */
    double[] params;
    
    /** the bispline parameter errors. */
    double[] paramErrs;
    
    /** the square root of the covariance matrix of parameters. */
    double[][] sqrtCovar;
    
    /** the optimally constrained std of the control points. */
    double std;
    
    /**
     * Set up the knot arrays.
     * @param xKnotsN
     * @param yKnotsN
     */
    private void setUpKnotArrays(int xKnotsN, int yKnotsN) {
        
        // Knots are spaced evenly from -1 to 1 with both ends included, so at least two are
        // needed; 3 knots give -1, 0, 1 and 10 knots step by 2/9.
        this.xKnots = new double[xKnotsN];
        this.yKnots = new double[yKnotsN];
        
        double xDelta = (X_MAX - X_MIN) / (xKnotsN - 1);
        for (int i = 0; i < xKnotsN; i++) {
            this.xKnots[i] = X_MIN + xDelta * i;
        }
        
        double yDelta = (Y_MAX - Y_MIN) / (yKnotsN - 1);
        for (int i = 0; i < yKnotsN; i++) {
            this.yKnots[i] = Y_MIN + yDelta * i;
        }
    }
    
    /**
     * Set up some random spline parameters.
     */
    private void setUpSplineParameters() {
    
        // Each axis has order + 1 + knot count basis functions and every x, y pair gets one
        // parameter: with 3 knots per axis that is 7 × 7 = 49, with 10 knots 14 × 14 = 196.
        int paramsN = (X_SPLINE_ORDER + 1 + this.xKnots.length) * (Y_SPLINE_ORDER + 1 + this.yKnots.length);
        this.params = new double[paramsN];
        this.paramErrs = new double[paramsN];
        this.sqrtCovar = new double[paramsN][];
        
        //the square root of the covariance matrix is stored as a triangular array
        //filled with random values in [-1, 1).
        
        for (int p = 0; p < paramsN; p++) {
            params[p] = Math.random();
            paramErrs[p] = Math.random();
            // Row p keeps only the paramsN - p entries from the diagonal onward, so row 0 is full
            // length and the last row has one entry; this packed triangular array is what
            // setSqrtCovar is given.
            sqrtCovar[p] = new double[paramsN - p];
            for (int q = 0; q < (paramsN - p); q++) {
                sqrtCovar[p][q] = 2. * Math.random() - 1.;
            }
        }
        // The standard deviation lies in [1, 2), so it is never zero.
        std = 1. + Math.random();
    }
    
    /**
     * The bispline under test.
     */
    Bispline bsp;

    /**
     * Test constructor.
     */
    @Test
    public void testBispline() {
        this.setUpKnotArrays(10, 10);
        this.bsp = new Bispline(xKnots, yKnots, X_SPLINE_ORDER, Y_SPLINE_ORDER);
        Assert.assertFalse(this.bsp == null);
        // The constructor alone must already allocate the coefficient array, before any
        // setBisplineCoeffs call.
        Assert.assertFalse(this.bsp.getBisplineCoeffsArray() == null);
    }

    /**
     * Test that the knots are set.
     */
    @Test
    public void testBisplineKnots() {
        this.setUpKnotArrays(10, 10);
        this.bsp = new Bispline(xKnots, yKnots, X_SPLINE_ORDER, Y_SPLINE_ORDER);
        Assert.assertArrayEquals(xKnots, this.bsp.getXKnots(), 1E-9);
        Assert.assertArrayEquals(yKnots, this.bsp.getYKnots(), 1E-9);
    }
    
    /**
     * Test the coefficients are set correctly.
     */
    @Test
    public void testSetBisplineCoeffs() {
        this.setUpKnotArrays(10, 10);
        this.bsp = new Bispline(xKnots, yKnots, X_SPLINE_ORDER, Y_SPLINE_ORDER);
        // Filling the array for a second x derivative must still leave it at the full parameter
        // length.
        this.bsp.setBisplineCoeffs(0.5, 0.5, 2, 0);
        Assert.assertFalse(this.bsp.getBisplineCoeffsArray() == null);
        int expected = (X_SPLINE_ORDER + 1 + this.xKnots.length) * (Y_SPLINE_ORDER + 1 + this.yKnots.length);
        Assert.assertEquals(expected, this.bsp.getBisplineCoeffsArray().length);
    }

    /**
     * Test the model value without errors.
     */
    @Test
    public void testGetModelValueNoErrors() {
        this.setUpKnotArrays(3, 3);
        this.setUpSplineParameters();
        this.bsp = new Bispline(xKnots, yKnots, X_SPLINE_ORDER, Y_SPLINE_ORDER);
        this.bsp.setBisplineParams(params);
        // Only parameters are set, so with the error flag off the second element of the result
        // must be exactly zero.
        double[] result = this.bsp.getModelValue(0.5, 0.5, false);
        Assert.assertFalse(result == null);
        Assert.assertTrue(Double.isFinite(result[0]));
        Assert.assertEquals(result[1], 0.0, 1.E-9);
    }
    
    /**
     * Test the model value with marginal errors.
     */
    @Test
    public void testGetModelValueMarginalErrors() {
        this.setUpKnotArrays(3, 3);
        this.setUpSplineParameters();
        this.bsp = new Bispline(xKnots, yKnots, X_SPLINE_ORDER, Y_SPLINE_ORDER);
        this.bsp.setBisplineParams(params);
        this.bsp.setBisplineParamErrs(paramErrs);
        // With the flag on and only per-parameter errors set, both value and uncertainty must be
        // finite.
        double[] result = bsp.getModelValue(0.5, 0.5, true);
        Assert.assertFalse(result == null);
        Assert.assertTrue(Double.isFinite(result[0]));
        Assert.assertTrue(Double.isFinite(result[1]));
    }
    
    /**
     * Test the model value with full covariance matrix errors.
     */
    @Test
    public void testGetModelValueFullErrors() {
        this.setUpKnotArrays(3, 3);
        this.setUpSplineParameters();
        this.bsp = new Bispline(xKnots, yKnots, X_SPLINE_ORDER, Y_SPLINE_ORDER);
        this.bsp.setBisplineParams(params);
        this.bsp.setBisplineParamErrs(paramErrs);
        this.bsp.setSqrtCovar(this.sqrtCovar);
        this.bsp.setStd(this.std);
        // With the covariance square root and scale also set, value and uncertainty must still be
        // finite.
        double[] result = bsp.getModelValue(0.5, 0.5, true);
        Assert.assertFalse(result == null);
        Assert.assertTrue(Double.isFinite(result[0]));
        Assert.assertTrue(Double.isFinite(result[1]));
    }
    
    /**
     * Test the partial derivatives derived analytically by comparison with
     * derivatives obtained from first, second and cross finite differencing.
     */
    @Test
    public void testPartialDerivatives() {
        
        this.setUpKnotArrays(3, 3);
        this.setUpSplineParameters();
        this.bsp = new Bispline(xKnots, yKnots, X_SPLINE_ORDER, Y_SPLINE_ORDER);
        this.bsp.setBisplineParams(params);
        
        //generate the analytical derivatives
        
        //pick (x,y)
        double x = X_MIN + (X_MAX - X_MIN) * Math.random();
        double y = Y_MIN + (Y_MAX - Y_MIN) * Math.random();

        // The last two arguments are the x and y derivative orders; since the model is linear in
        // its parameters, dotting the filled array with params yields that derivative directly.
        this.bsp.setBisplineCoeffs(x, y, 1, 0);
        double df_dx_analytic = dot(this.bsp.getBisplineCoeffsArray(), this.params);
        this.bsp.setBisplineCoeffs(x, y, 0, 1);
        double df_dy_analytic = dot(this.bsp.getBisplineCoeffsArray(), this.params);
        this.bsp.setBisplineCoeffs(x, y, 1, 1);
        double d2f_dxdy_analytic = dot(this.bsp.getBisplineCoeffsArray(), this.params);
        this.bsp.setBisplineCoeffs(x, y, 2, 0);
        double d2f_dx2_analytic = dot(this.bsp.getBisplineCoeffsArray(), this.params);
        this.bsp.setBisplineCoeffs(x, y, 0, 2);
        double d2f_dy2_analytic = dot(this.bsp.getBisplineCoeffsArray(), this.params);

        //generate the numerical derivatives
        this.bsp.setBisplineCoeffs(x, y, 0, 0);
        // Nine plain values on a 3 × 3 stencil of half-width 1.0E-4 around (x, y) feed the finite
        // differences below.
        double x0y0 = dot(this.bsp.getBisplineCoeffsArray(), this.params);
        this.bsp.setBisplineCoeffs(x + FINITE_DIFF_X, y, 0, 0);
        double xP1y0 = dot(this.bsp.getBisplineCoeffsArray(), this.params);        
        this.bsp.setBisplineCoeffs(x - FINITE_DIFF_X, y, 0, 0);
        double xM1y0 = dot(this.bsp.getBisplineCoeffsArray(), this.params);
        this.bsp.setBisplineCoeffs(x, y + FINITE_DIFF_Y, 0, 0);
        double x0yP1 = dot(this.bsp.getBisplineCoeffsArray(), this.params);
        this.bsp.setBisplineCoeffs(x, y - FINITE_DIFF_Y, 0, 0);
        double x0yM1 = dot(this.bsp.getBisplineCoeffsArray(), this.params);
        
        this.bsp.setBisplineCoeffs(x + FINITE_DIFF_X, y + FINITE_DIFF_Y, 0, 0);
        double xP1yP1 = dot(this.bsp.getBisplineCoeffsArray(), this.params);     
        this.bsp.setBisplineCoeffs(x + FINITE_DIFF_X, y - FINITE_DIFF_Y, 0, 0);
        double xP1yM1 = dot(this.bsp.getBisplineCoeffsArray(), this.params); 
        this.bsp.setBisplineCoeffs(x - FINITE_DIFF_X, y + FINITE_DIFF_Y, 0, 0);
        double xM1yP1 = dot(this.bsp.getBisplineCoeffsArray(), this.params);         
        this.bsp.setBisplineCoeffs(x - FINITE_DIFF_X, y - FINITE_DIFF_Y, 0, 0);
        double xM1yM1 = dot(this.bsp.getBisplineCoeffsArray(), this.params); 
        
        // Central differences have error proportional to the step squared, about 1.0E-8 here, well
        // below the 1.0E-4 tolerance; second differences divide by 1.0E-8, so rounding in the
        // samples is magnified and must also fit in that tolerance.
        double df_dx_finiteDiff = (xP1y0 - xM1y0) / (2. * FINITE_DIFF_X);
        double df_dy_finiteDiff = (x0yP1 - x0yM1) / (2. * FINITE_DIFF_Y);
        double d2f_dx2_finiteDiff = (xP1y0 - 2. * x0y0 + xM1y0) / (FINITE_DIFF_X * FINITE_DIFF_X);
        double d2f_dy2_finiteDiff = (x0yP1 - 2. * x0y0 + x0yM1) / (FINITE_DIFF_Y * FINITE_DIFF_Y);
        // The four diagonal samples are combined over 4·h²; the x step is used twice, which equals
        // 4·hx·hy only while both steps are the same 1.0E-4.
        double d2f_dxdy_finiteDiff = (xP1yP1 - xP1yM1  - xM1yP1 + xM1yM1) / (FINITE_DIFF_X  * FINITE_DIFF_X * 4.);
        
        // Each analytic derivative must match its finite-difference estimate to within 1.0E-4.
        Assert.assertEquals(df_dx_analytic, df_dx_finiteDiff, 1E-4);
        Assert.assertEquals(df_dy_analytic, df_dy_finiteDiff, 1E-4);
        Assert.assertEquals(d2f_dx2_analytic, d2f_dx2_finiteDiff, 1E-4);
        Assert.assertEquals(d2f_dy2_analytic, d2f_dy2_finiteDiff, 1E-4);
        Assert.assertEquals(d2f_dxdy_analytic, d2f_dxdy_finiteDiff, 1E-4);
    }
    
    /**
     * Products are summed over the length of the first array, so the second must be at least as
     * long; both arrays here have paramsN entries.
     */
    private static double dot(double[] a1, double[] a2) {
        double dot = 0.;
        for (int i = 0; i < a1.length; i++) {
            dot += a1[i] * a2[i];
        }
        return dot;
    }
}
