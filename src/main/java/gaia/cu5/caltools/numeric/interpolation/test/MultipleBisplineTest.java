/*
 * Builds six bisplines that share one evenly spaced knot grid over [-1, 1] in x and y but have
 * different per-axis orders. It then fills random parameters, a random triangular square-root
 * covariance and a random std to match, and checks that MultipleBispline returns non-null solution
 * and covariance arrays at one point. setUpArrays must run before setUpSplineParameters, because
 * the parameter count is read from the knot and order arrays that setUpArrays fills. Only nullness
 * is asserted, not values.
 */
package gaia.cu5.caltools.numeric.interpolation.test;

import gaia.cu5.caltools.numeric.interpolation.MultipleBispline;
import gaia.cu5.caltools.util.CalibrationToolsTestCase;

import org.junit.Assert;
import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Test class for {@link MultipleBispline}.
 */
public class MultipleBisplineTest extends CalibrationToolsTestCase {

    /** The log. */
    protected Logger log = LoggerFactory.getLogger(MultipleBisplineTest.class);

    private static final double X_MIN = -1d;
    private static final double X_MAX = 1d;
    private static final double Y_MIN = -1d;
    private static final double Y_MAX = 1d;
    /**
     * Entry i of each order array gives the x and y orders of bispline i, so both arrays must have
     * equal length. X_SPLINE_ORDER.length alone sets how many bisplines are built.
     */
    private static final int[] X_SPLINE_ORDER = { 1, 2, 2, 4, 2, 0 };
    private static final int[] Y_SPLINE_ORDER = { 2, 2, 2, 3, 1, 2 };

    private double[][][] multiDimSplineKnots;
    private int[][] multiDimSplineOrders;      

    double[] params;
    double[][] sqrtCovar;
    double std;
    
    MultipleBispline mbsp;
    
    /**
     * Setup arrays.
     *
     * @param xKnotsN the number of 'x' knots.
     * @param yKnotsN the number of 'y' knots.
     */
    private void setUpArrays(int xKnotsN, int yKnotsN) {
        final int nBisplines = X_SPLINE_ORDER.length;
        // Indexed as [bispline][axis][knot], with axis 0 for x and 1 for y; the knot arrays
        // themselves are allocated per bispline in the loop below.
        this.multiDimSplineKnots = new double[nBisplines][2][];
        this.multiDimSplineOrders = new int[nBisplines][2];
        // Fill arrays with test values.
        for (int i=0; i<nBisplines; i++) {
            this.multiDimSplineKnots[i][0] = new double[xKnotsN];
            this.multiDimSplineKnots[i][1] = new double[yKnotsN];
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
            // In X and Y
            this.multiDimSplineOrders[i][0] = X_SPLINE_ORDER[i];
            this.multiDimSplineOrders[i][1] = Y_SPLINE_ORDER[i];
        }
    }
    
    /**
     * Sets random spline parameters, covariance matrix values and std.
     */
    private void setUpSplineParameters() {
        final int nBisplines = X_SPLINE_ORDER.length;
        int paramsTotal = 0;
        for (int i=0; i<nBisplines; i++) {
            // Each axis contributes order + 1 + knot count coefficients, and a bispline has the
            // product of its two axes. With ten knots the six bisplines give 156, 169, 169, 210,
            // 156 and 143, so paramsTotal is 1003.
            paramsTotal += ( this.multiDimSplineOrders[i][0] + 1 + this.multiDimSplineKnots[i][0].length  ) *
                    ( this.multiDimSplineOrders[i][1] + 1 + this.multiDimSplineKnots[i][1].length);
        }

        this.params = new double[ paramsTotal ];
        this.sqrtCovar = new double[ paramsTotal ][];
        for (int p=0; p<paramsTotal; p++) {
            this.params[p] = Math.random();
            // Row p holds paramsTotal - p entries, so sqrtCovar is a triangle whose rows shrink by
            // one, with each entry drawn from [-1, 1).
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
    public void testMultipleBispline() {
        // Create knot arrays.
        setUpArrays(10, 10);
        setUpSplineParameters();
        
        this.mbsp = new MultipleBispline(this.multiDimSplineKnots, this.multiDimSplineOrders);
        Assert.assertFalse(this.mbsp==null);
        
        this.mbsp.setBisplineParams(params);
        this.mbsp.setSqrtCovar(sqrtCovar);
        this.mbsp.setStd(std);
        
        double[] sol = this.mbsp.getSolution(-0.25d, 0.25d, 0, 0);
        double[][] cov = this.mbsp.getCovariance(-0.25d, 0.25d, 0, 0);

        Assert.assertFalse(sol==null);
        Assert.assertFalse(cov==null);
    }
}
