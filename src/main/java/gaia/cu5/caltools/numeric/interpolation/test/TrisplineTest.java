/*
 * Exercises Trispline with order 3 on each axis over evenly spaced knots on [-1, 1]. It covers
 * construction, the knot getters, the coefficient-array length, model values with no, marginal or
 * full errors, and first and second partial derivatives. Most tests build knots with
 * setUpKnotArrays, then random parameters with setUpSplineParameters, then a Trispline, and set
 * parameters before evaluating. The derivative test takes the spline value as the dot product of
 * the coefficient array filled by setTrisplineCoeffs with the parameters. Each setTrisplineCoeffs
 * call therefore replaces the array that the following getter reads.
 */
package gaia.cu5.caltools.numeric.interpolation.test;

import gaia.cu5.caltools.numeric.interpolation.Trispline;
import gaia.cu5.caltools.util.CalibrationToolsTestCase;

import org.junit.Assert;
import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Test class for {@link Trispline}.
 */
public class TrisplineTest extends CalibrationToolsTestCase {

    /** The log. */
    protected Logger log = LoggerFactory.getLogger(TrisplineTest.class);

    private static final double X_MIN = -1d;
    private static final double X_MAX = 1d;
    private static final double Y_MIN = -1d;
    private static final double Y_MAX = 1d;
    private static final double Z_MIN = -1d;
    private static final double Z_MAX = 1d;
    /**
     * All three orders are 3, which is why setUpSplineParameters and testSetTrisplineCoeffs
     * hard-code 4 = order + 1 per axis. Changing an order here without changing those counts
     * breaks them.
     */
    private static final int X_SPLINE_ORDER = 3;
    private static final int Y_SPLINE_ORDER = 3;
    private static final int Z_SPLINE_ORDER = 3;
    
    /**
     * The same step h serves both differences. The central first difference has error of order h²,
     * while the second difference divides by h² = 1e-8 and so magnifies rounding in the spline
     * values.
     */
    private static final double FINITE_DIFF_X = 1E-4;
    private static final double FINITE_DIFF_Y = 1E-4;
    private static final double FINITE_DIFF_Z = 1E-4;
    
    private double[] xKnots;
    private double[] yKnots;
    private double[] zKnots;

    double[] params;
    double[] paramErrs;
    double[][] sqrtCovar;
    double std;
    
    Trispline trispline;
    
    /**
     * Creates the knots.
     * 
     * @param xKnotsN the x knots n
     * @param yKnotsN the y knots n
     * @param zKnotsN the z knots n
     */
    private void setUpKnotArrays(int xKnotsN, int yKnotsN, int zKnotsN) {
        this.xKnots = new double[xKnotsN];
        this.yKnots = new double[yKnotsN];
        this.zKnots = new double[zKnotsN];
        // Each axis needs at least two knots, since the step divides by count - 1. Three knots
        // give -1, 0 and 1.
        double xDelta = (X_MAX-X_MIN)/(xKnotsN-1);
        for (int i=0; i<xKnotsN; i++) {
            this.xKnots[i] = X_MIN+xDelta*i;
        }
        double yDelta = (Y_MAX-Y_MIN)/(yKnotsN-1);
        for (int i=0; i<yKnotsN; i++) {
            this.yKnots[i] = Y_MIN+yDelta*i;
        }
        double zDelta = (Z_MAX-Z_MIN)/(zKnotsN-1);
        for (int i=0; i<zKnotsN; i++) {
            this.zKnots[i] = Z_MIN+zDelta*i;
        }
    }
    
    /**
     * Sets random spline parameters, covariance matrix values and std.
     */
    private void setUpSplineParameters() {
        // Each factor is order 3 + 1 + knot count. Three knots per axis give 7³ = 343 parameters,
        // and ten give 14³ = 2744.
        int paramsN = ( 4 + this.xKnots.length ) * ( 4 + this.yKnots.length ) * ( 4 + this.zKnots.length );
        this.params = new double[ paramsN ];
        this.paramErrs = new double[ paramsN ];
        this.sqrtCovar = new double[ paramsN ][];
        for (int p=0; p<paramsN; p++) {
            this.params[p] = Math.random();
            // paramErrs is drawn from [0, 1) and is set on the spline only by the marginal-errors
            // test.
            this.paramErrs[p] = Math.random();
            // sqrtCovar rows shrink by one, forming a triangle of values in [-1, 1); std lies in
            // [1, 2).
            this.sqrtCovar[p] = new double[paramsN-p];
            for (int q=0; q<paramsN-p; q++) {
                this.sqrtCovar[p][q] = 2d*Math.random()-1d;
            }
        }
        this.std = 1+Math.random();
    }

    /**
     * Test trispline setters and getters.
     */
    @Test
    public void testTrispline() {
        setUpKnotArrays(10, 10, 10);
        this.trispline = new Trispline(this.xKnots, this.yKnots, this.zKnots, X_SPLINE_ORDER, Y_SPLINE_ORDER, Z_SPLINE_ORDER);
        Assert.assertFalse(this.trispline==null);
        Assert.assertFalse(this.trispline.getTrisplineCoeffsArray()==null);
    }
    
    /**
     * Test trispline setters and getters.
     */
    @Test
    public void testTrisplineKnots() {
        // The axes get different counts (10, 3 and 6), so each getter is checked against its own
        // axis and a mix-up between axes would fail.
        setUpKnotArrays(10, 3, 6);
        this.trispline = new Trispline(this.xKnots, this.yKnots, this.zKnots, X_SPLINE_ORDER, Y_SPLINE_ORDER, Z_SPLINE_ORDER);
        Assert.assertArrayEquals(this.xKnots, this.trispline.getXKnots(), 1E-9);
        Assert.assertArrayEquals(this.yKnots, this.trispline.getYKnots(), 1E-9);
        Assert.assertArrayEquals(this.zKnots, this.trispline.getZKnots(), 1E-9);
    }

    /**
     * Test trispline setters and getters.
     */
    @Test
    public void testSetTrisplineCoeffs() {
        setUpKnotArrays(10, 10, 10);
        this.trispline = new Trispline(this.xKnots, this.yKnots, this.zKnots, X_SPLINE_ORDER, Y_SPLINE_ORDER, Z_SPLINE_ORDER);
        // The derivative test pairs these last three arguments with per-axis derivative orders, so
        // here they request a second x-derivative and a first z-derivative. Only the array length
        // is checked, which must be 2744 for ten knots per axis.
        this.trispline.setTrisplineCoeffs(0.5d, 0.5d, 0.5d, 2, 0, 1); 
        Assert.assertFalse(this.trispline.getTrisplineCoeffsArray()==null);
        final int expected = ( 4 + this.xKnots.length ) * ( 4 + this.yKnots.length ) * ( 4 + this.zKnots.length );
        Assert.assertEquals(expected, this.trispline.getTrisplineCoeffsArray().length);
    }

    /**
     * Test without errors.
     */
    @Test
    public void testGetModelValueNoErrors() {

        // Create knot arrays.
        setUpKnotArrays(3, 3, 3);
        setUpSplineParameters();
        
        this.trispline = new Trispline(this.xKnots, this.yKnots, this.zKnots, X_SPLINE_ORDER, Y_SPLINE_ORDER, Z_SPLINE_ORDER);
        this.trispline.setTrisplineParams(this.params);
        
        // The flag is false and no errors are set, yet index 1 must still exist and be zero within
        // 1e-9.
        double[] result = this.trispline.getModelValue(0.5, 0.5, 0.5, false);
        Assert.assertFalse(result==null);
        Assert.assertTrue(Double.isFinite(result[0])); //  Function value.
        Assert.assertEquals(result[1], 0, 1E-9);       //  Uncertainty = 0.
    }
    
    /**
     * Test with marginal spline parameter errors.
     */
    @Test
    public void testGetModelValueMarginalErrors() {

        // Create knot arrays.
        setUpKnotArrays(3, 3, 3);
        setUpSplineParameters();
        
        this.trispline = new Trispline(this.xKnots, this.yKnots, this.zKnots, X_SPLINE_ORDER, Y_SPLINE_ORDER, Z_SPLINE_ORDER);
        this.trispline.setTrisplineParams(this.params);
        // Only per-parameter errors are set here, with no sqrtCovar or std, while the next test
        // sets those and no per-parameter errors.
        this.trispline.setTrisplineParamErrs(this.paramErrs);

        double[] result = this.trispline.getModelValue(0.5, 0.5, 0.5, true);
        Assert.assertFalse(result==null);
        Assert.assertTrue(Double.isFinite(result[0])); //  Function value.
        Assert.assertTrue(Double.isFinite(result[1])); //  Uncertainty.
    }

    /**
     * Test with full spline parameter errors.
     */
    @Test
    public void testGetModelValueFullErrors() {

        // Create knot arrays.
        setUpKnotArrays(3, 3, 3);
        setUpSplineParameters();
        
        this.trispline = new Trispline(this.xKnots, this.yKnots, this.zKnots, X_SPLINE_ORDER, Y_SPLINE_ORDER, Z_SPLINE_ORDER);
        this.trispline.setTrisplineParams(this.params);
        this.trispline.setSqrtCovar(this.sqrtCovar);
        this.trispline.setStd(this.std);
        
        double[] result = this.trispline.getModelValue(0.5, 0.5, 0.5, true);
        Assert.assertFalse(result==null);
        Assert.assertTrue(Double.isFinite(result[0])); //  Function value.
        Assert.assertTrue(Double.isFinite(result[1])); //  Uncertainty.
    }

    /**
     * Compares analytic first and second partial derivatives with finite-difference estimates.
     */
    @Test
    public void testPartialDerivatives() {
        // Create knot arrays.
        setUpKnotArrays(3, 3, 3);
        setUpSplineParameters();
        
        this.trispline = new Trispline(this.xKnots, this.yKnots, this.zKnots, X_SPLINE_ORDER, Y_SPLINE_ORDER, Z_SPLINE_ORDER);
        this.trispline.setTrisplineParams(this.params);
        
        // The point is drawn from [-1, 1) on each axis and changes on every run, so a failure may
        // not repeat with the same values.
        double x = -1d + 2d*Math.random();
        double y = -1d + 2d*Math.random();
        double z = -1d + 2d*Math.random();

        // Analytic differentiative values.
        this.trispline.setTrisplineCoeffs(x, y, z, 1, 0, 0);
        // Each derivative is the dot product of the coefficient array for the requested derivative
        // orders with the parameters. The array must be read before the next setTrisplineCoeffs
        // call overwrites it.
        double df_dx_analytic = dot(this.trispline.getTrisplineCoeffsArray(), this.params);
        this.trispline.setTrisplineCoeffs(x, y, z, 0, 1, 0);
        double df_dy_analytic = dot(this.trispline.getTrisplineCoeffsArray(), this.params);
        this.trispline.setTrisplineCoeffs(x, y, z, 0, 0, 1);
        double df_dz_analytic = dot(this.trispline.getTrisplineCoeffsArray(), this.params);

        this.trispline.setTrisplineCoeffs(x, y, z, 2, 0, 0);
        double d2f_dx2_analytic = dot(this.trispline.getTrisplineCoeffsArray(), this.params);
        this.trispline.setTrisplineCoeffs(x, y, z, 0, 2, 0);
        double d2f_dy2_analytic = dot(this.trispline.getTrisplineCoeffsArray(), this.params);
        this.trispline.setTrisplineCoeffs(x, y, z, 0, 0, 2);
        double d2f_dz2_analytic = dot(this.trispline.getTrisplineCoeffsArray(), this.params);

        // Finite differences.
        this.trispline.setTrisplineCoeffs(x, y, z, 0, 0, 0);
        double x0y0z0 = dot(this.trispline.getTrisplineCoeffsArray(), this.params);
        this.trispline.setTrisplineCoeffs(x + FINITE_DIFF_X, y, z, 0, 0, 0);
        double xp1y0z0 = dot(this.trispline.getTrisplineCoeffsArray(), this.params);
        this.trispline.setTrisplineCoeffs(x - FINITE_DIFF_X, y, z, 0, 0, 0);
        double xm1y0z0 = dot(this.trispline.getTrisplineCoeffsArray(), this.params);
        
        this.trispline.setTrisplineCoeffs(x, y + FINITE_DIFF_Y, z, 0, 0, 0);
        double x0yp1z0 = dot(this.trispline.getTrisplineCoeffsArray(), this.params);
        this.trispline.setTrisplineCoeffs(x, y - FINITE_DIFF_Y, z, 0, 0, 0);
        double x0ym1z0 = dot(this.trispline.getTrisplineCoeffsArray(), this.params);
        
        this.trispline.setTrisplineCoeffs(x, y, z + FINITE_DIFF_Z, 0, 0, 0);
        double x0y0zp1 = dot(this.trispline.getTrisplineCoeffsArray(), this.params);
        this.trispline.setTrisplineCoeffs(x, y, z - FINITE_DIFF_Z, 0, 0, 0);
        double x0y0zm1 = dot(this.trispline.getTrisplineCoeffsArray(), this.params);
        
        // Central difference (f(x+h) - f(x-h)) / 2h. For example, values 1.0002 and 0.9998 with h
        // = 1e-4 give 2.
        double df_dx_finiteDiff  = (xp1y0z0-xm1y0z0)/(2*FINITE_DIFF_X);
        double df_dy_finiteDiff  = (x0yp1z0-x0ym1z0)/(2*FINITE_DIFF_Y);
        double df_dz_finiteDiff  = (x0y0zp1-x0y0zm1)/(2*FINITE_DIFF_Z);
        // Second difference (f(x+h) - 2f(x) + f(x-h)) / h². For example, 1.0002, 1.0 and 0.9998
        // give 0, as for a straight line.
        double d2f_dx2_finiteDiff  = (xp1y0z0-2*x0y0z0+xm1y0z0)/(FINITE_DIFF_X*FINITE_DIFF_X);
        double d2f_dy2_finiteDiff  = (x0yp1z0-2*x0y0z0+x0ym1z0)/(FINITE_DIFF_Y*FINITE_DIFF_Y);
        double d2f_dz2_finiteDiff  = (x0y0zp1-2*x0y0z0+x0y0zm1)/(FINITE_DIFF_Z*FINITE_DIFF_Z);
        // All six comparisons use a fixed absolute tolerance of 1e-4, whatever the size of the
        // derivative.
        Assert.assertEquals(df_dx_analytic, df_dx_finiteDiff, 1E-4d);
        Assert.assertEquals(df_dy_analytic, df_dy_finiteDiff, 1E-4d);
        Assert.assertEquals(df_dz_analytic, df_dz_finiteDiff, 1E-4d);
        Assert.assertEquals(d2f_dx2_analytic, d2f_dx2_finiteDiff, 1E-4d);
        Assert.assertEquals(d2f_dy2_analytic, d2f_dy2_finiteDiff, 1E-4d);
        Assert.assertEquals(d2f_dz2_analytic, d2f_dz2_finiteDiff, 1E-4d);
    }
    
    /**
     * Dot product.
     *
     * @param a1 the a 1
     * @param a2 the a 2
     * @return the double
     */
    private static double dot(final double[] a1, final double[] a2) {
        double dot = 0.0;
        // The loop runs over a1's length, so a2 must be at least as long. Here both have length
        // 343.
        for (int i=0; i<a1.length; i++) {
            dot += a1[i]*a2[i];
        }
        return dot;
    }
}
