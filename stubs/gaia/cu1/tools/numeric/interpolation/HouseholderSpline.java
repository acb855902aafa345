/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.tools.numeric.interpolation;

import gaia.cu1.mdb.cu1.basictypes.dm.SplineSolution;
import gaia.cu1.tools.exception.GaiaInvalidDataException;
import gaia.cu1.tools.numeric.algebra.GVectorNd;
import gaia.cu1.tools.numeric.leastsquares.HouseholderLeastSquares;

/**
 * Least-squares spline fit y(x) on the basis of a {@link SplineGenerator}, solved by
 * {@link HouseholderLeastSquares} with unit weights. Values are given within the range of the
 * sampled x only, unless extrapolation has been enabled.
 */
public class HouseholderSpline implements java.io.Serializable {
    private static final long serialVersionUID = 1L;

    protected HouseholderLeastSquares ls = null;
    protected SplineGenerator spline = null;

    private double xMin = Double.NaN;
    private double xMax = Double.NaN;
    private boolean extrapolate = false;

    /**
     * @param obsMax expected number of samples
     * @param knots the spline knots
     * @param order the spline order (polynomial degree)
     */
    public HouseholderSpline(int obsMax, double[] knots, int order) {
        spline = new SplineGenerator(knots, order);
        ls = new HouseholderLeastSquares(obsMax, order + 1 + knots.length);
    }

    /**
     * A spline rebuilt from a stored solution. The SplineSolution data model holds no members
     * here (knots, order, coefficients and covariance root would be needed), so this cannot be
     * done yet.
     */
    public HouseholderSpline(SplineSolution sol) {
        throw new UnsupportedOperationException(
                "SplineSolution carries no knots, order or coefficients in this stand-in");
    }

    public void enableExtrapolation() {
        extrapolate = true;
    }

    /** Solves the fit of the samples given so far. */
    public void extractSolution() {
        ls.solve();
    }

    /** Fitted value at x; throws when x lies outside the sampled range without extrapolation. */
    public double getValue(double x) throws GaiaInvalidDataException {
        if (!inRange(x)) {
            throw new GaiaInvalidDataException("x = " + x + " outside the fitted range [" + xMin + ", " + xMax + "]");
        }
        return ls.applySolution(spline.getSplineCoef(x, 0));
    }

    /** {value, error} at x; both NaN when x lies outside the sampled range without extrapolation. */
    public double[] getValueWithError(double x) {
        double[] out = new double[] { Double.NaN, Double.NaN };
        if (inRange(x)) {
            ls.applySolution(spline.getSplineCoef(x, 0), out);
        }
        return out;
    }

    /** Adds the samples (x, y), of unit error, to the fit. */
    public void setSample(GVectorNd x, GVectorNd y) {
        for (int i = 0; i < x.dimensionality(); i++) {
            double xi = x.get(i);
            ls.inputObs(spline.getSplineCoef(xi, 0), y.get(i));
            if (Double.isFinite(xi)) {
                xMin = Double.isNaN(xMin) ? xi : Math.min(xMin, xi);
                xMax = Double.isNaN(xMax) ? xi : Math.max(xMax, xi);
            }
        }
    }

    private boolean inRange(double x) {
        return extrapolate || (x >= xMin && x <= xMax);
    }
}
