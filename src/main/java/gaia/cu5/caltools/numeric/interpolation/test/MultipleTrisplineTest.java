/*
 * Builds six trisplines that share evenly spaced knots over [-1, 1] in x and y and over [-2, 3] in
 * z, each with its own per-axis orders. It then fills random parameters, a triangular square-root
 * covariance and a std sized from those knots and orders. It checks that MultipleTrispline returns
 * non-null arrays for a solution at one point and a covariance at another. setUpArrays must run
 * before setUpSplineParameters, which reads the arrays it fills.
 */
package gaia.cu5.caltools.numeric.interpolation.test;

import gaia.cu5.caltools.numeric.interpolation.MultipleTrispline;
import gaia.cu5.caltools.util.CalibrationToolsTestCase;

import org.junit.Assert;
import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Test class for {@link MultipleTrispline}.
 */
public class MultipleTrisplineTest extends CalibrationToolsTestCase {

    /** The log. */
    protected Logger log = LoggerFactory.getLogger(MultipleTrisplineTest.class);

    private static final double X_MIN = -1d;
    private static final double X_MAX = 1d;
    private static final double Y_MIN = -1d;
    private static final double Y_MAX = 1d;
    private static final double Z_MIN = -2d;
    private static final double Z_MAX = 3d;
    /**
     * Column i of the three order arrays gives the x, y and z orders of trispline i. All three
     * must be as long as X_SPLINE_ORDER, which sets the trispline count.
     */
    private static final int[] X_SPLINE_ORDER = { 1, 2, 2, 4, 2, 0 };
    private static final int[] Y_SPLINE_ORDER = { 2, 2, 2, 3, 1, 2 };
    private static final int[] Z_SPLINE_ORDER = { 5, 2, 1, 3, 0, 2 };

    private double[][][] multiDimSplineKnots;
    private int[][] multiDimSplineOrders;      

    double[] params;
    double[][] sqrtCovar;
    double std;
    
    MultipleTrispline mtsp;
    
    /**
     * Setup arrays with given initial spline parameters.
     *
     * @param xKnotsN the number of 'x' knots.
     * @param yKnotsN the number of 'y' knots.
     * @param zKnotsN the number of 'z' knots.
     */
    private void setUpArrays(int xKnotsN, int yKnotsN, int zKnotsN) {
        final int nTrisplines = X_SPLINE_ORDER.length;
        // Indexed as [trispline][axis][knot], with axes 0, 1 and 2 for x, y and z.
        this.multiDimSplineKnots = new double[nTrisplines][3][];
        this.multiDimSplineOrders = new int[nTrisplines][3];
        // Fill arrays with test values.
        for (int i=0; i<nTrisplines; i++) {
            this.multiDimSplineKnots[i][0] = new double[xKnotsN];
            this.multiDimSplineKnots[i][1] = new double[yKnotsN];
            this.multiDimSplineKnots[i][2] = new double[zKnotsN];
            // In x.
            double xDelta = (X_MAX-X_MIN)/(xKnotsN-1);
            for (int x=0; x<xKnotsN; x++) {
                this.multiDimSplineKnots[i][0][x] = X_MIN+xDelta*x;
            }
            // In y.
            double yDelta = (Y_MAX-Y_MIN)/(yKnotsN-1);
            for (int y=0; y<yKnotsN; y++) {
                this.multiDimSplineKnots[i][1][y] = Y_MIN+yDelta*y;
            }
            // In z.
            double zDelta = (Z_MAX-Z_MIN)/(zKnotsN-1);
            for (int z=0; z<zKnotsN; z++) {
                this.multiDimSplineKnots[i][2][z] = Z_MIN+zDelta*z;
            }

            // In X, Y and Z
            this.multiDimSplineOrders[i][0] = X_SPLINE_ORDER[i];
            this.multiDimSplineOrders[i][1] = Y_SPLINE_ORDER[i];
            this.multiDimSplineOrders[i][2] = Z_SPLINE_ORDER[i];
        }
    }
    
    /**
     * Sets random spline parameters, covariance matrix values and std.
     */
    private void setUpSplineParameters() {
        final int nTrisplines = X_SPLINE_ORDER.length;
        int paramsTotal = 0;
        for (int i=0; i<nTrisplines; i++) {
            // The count for one trispline is the product of order + 1 + knot count over its three
            // axes. With ten knots per axis the six trisplines give 2496, 2197, 2028, 2940, 1716
            // and 1859, totalling 13236.
            paramsTotal += ( this.multiDimSplineOrders[i][0] + 1 + this.multiDimSplineKnots[i][0].length ) *
                              ( this.multiDimSplineOrders[i][1] + 1 + this.multiDimSplineKnots[i][1].length ) *
                              ( this.multiDimSplineOrders[i][2] + 1 + this.multiDimSplineKnots[i][2].length );
        }
        
        this.params = new double[ paramsTotal ];
        this.sqrtCovar = new double[ paramsTotal ][];
        for (int p=0; p<paramsTotal; p++) {
            this.params[p] = Math.random();
            // The rows shrink by one, so for 13236 parameters the triangle holds 13236 × 13237 / 2
            // = 87,602,466 values. This is the largest allocation in the test.
            this.sqrtCovar[p] = new double[paramsTotal-p];
            for (int q=0; q<paramsTotal-p; q++) {
                this.sqrtCovar[p][q] = 2d*Math.random()-1d;
            }
        }
        this.std = 1+Math.random();
    }

    /**
     * Tests constructor and setters.
     */
    @Test
    public void testMultipleTrispline() {
        // Create knot arrays.
        setUpArrays(10, 10, 10);
        setUpSplineParameters();
        
        this.mtsp = new MultipleTrispline(this.multiDimSplineKnots, this.multiDimSplineOrders);
        Assert.assertFalse(this.mtsp==null);

        this.mtsp.setTrisplineParams(params);
        this.mtsp.setSqrtCovar(sqrtCovar);
        this.mtsp.setStd(std);
        
        // The two calls use different z values, 0.5 and 0.38, and different trailing arguments.
        // Each result is only checked for null.
        double[] sol = this.mtsp.getSolution(-0.25d, 0.25d, 0.5d, 0, 0, 1);
        double[][] cov = this.mtsp.getCovariance(-0.25d, 0.25d, 0.38d, 0, 0, 0);

        Assert.assertFalse(sol==null);
        Assert.assertFalse(cov==null);
    }
}
