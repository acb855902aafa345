/*
 * Fits a cubic spline with one interior knot to an exact quadratic on two overlapping sample
 * ranges, merges the first fit's solution into the second and checks the merged spline's values on
 * both sides of the knot.
 */
package gaia.cu5.caltools.numeric.interpolation;

import gaia.cu1.mdb.cu1.basictypes.dm.HouseholderSolution;
import gaia.cu1.tools.exception.GaiaInvalidDataException;
import gaia.cu1.tools.numeric.algebra.GVectorNd;

import org.junit.Assert;
import org.junit.Test;

/**
 * A spline fit merged with an earlier fit's solution gives the values of the combined data.
 */
public class MyHouseholderSplineMergeTest {

    /**
     * A quadratic lies in the cubic spline space, so the merged fit must reproduce it to rounding.
     */
    private static double f(double x) {
        return 1 + x + x * x;
    }

    private static MyHouseholderSpline fit(double x0, double[] knots) {
        int n = 30;
        double[] xs = new double[n];
        double[] ys = new double[n];
        for (int i = 0; i < n; i++) {
            // Thirty points spaced 1/15, covering x0 to x0 + 29/15; the later fit starts at 0.02,
            // so the ranges overlap almost fully.
            xs[i] = x0 + i / 15.0;
            ys[i] = f(xs[i]);
        }
        MyHouseholderSpline spl = new MyHouseholderSpline(n, knots, 3);
        spl.setSample(new GVectorNd(xs), new GVectorNd(ys));
        return spl;
    }

    @Test
    public void mergedSplineGivesValuesNotDerivatives() throws GaiaInvalidDataException {
        double[] knots = { 1.0 };
        // Null merges nothing, and the returned solution is what the later fit adds.
        HouseholderSolution earlier = fit(0.0, knots).addSolution(null);
        MyHouseholderSpline later = fit(0.02, knots);
        later.addSolution(earlier);
        // 0.7 and 1.5 lie on either side of the knot at 1.0, so both spline pieces are checked.
        Assert.assertEquals(f(0.7), later.getValue(0.7), 1e-9);
        Assert.assertEquals(f(1.5), later.getValue(1.5), 1e-9);
    }
}
