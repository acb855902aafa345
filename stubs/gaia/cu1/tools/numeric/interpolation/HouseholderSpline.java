/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.tools.numeric.interpolation;

import gaia.cu1.mdb.cu1.basictypes.dm.SplineSolution;
import gaia.cu1.tools.exception.GaiaInvalidDataException;
import gaia.cu1.tools.numeric.algebra.GVectorNd;
import gaia.cu1.tools.numeric.leastsquares.HouseholderCommonLeastSquares;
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

    /** Set only for a spline rebuilt from a stored solution (then ls stays null). */
    private double[] coefficients;
    private double[][] sqrtCov;
    private double std = Double.NaN;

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
     * A spline rebuilt from a stored solution: its values come from the stored coefficients, their
     * errors from the stored covariance root scaled by the stored std, within the stored x-range.
     */
    public HouseholderSpline(SplineSolution sol) {
        spline = new SplineGenerator(sol.getKnots(), sol.getSplineOrder());
        int nPar = sol.getSplineOrder() + 1 + sol.getKnots().length;
        if (sol.getCoefficients() == null || sol.getCoefficients().length != nPar) {
            throw new IllegalArgumentException("The spline solution needs " + nPar + " coefficients");
        }
        coefficients = sol.getCoefficients().clone();
        sqrtCov = sol.getSqrtCov();
        std = sol.getStd();
        xMin = sol.getXMin();
        xMax = sol.getXMax();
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
        double[] basis = spline.getSplineCoef(x, 0);
        return coefficients == null ? ls.applySolution(basis) : HouseholderCommonLeastSquares.dotQuick(coefficients, basis);
    }

    /** {value, error} at x; both NaN when x lies outside the sampled range without extrapolation. */
    public double[] getValueWithError(double x) {
        double[] out = new double[] { Double.NaN, Double.NaN };
        if (!inRange(x)) {
            return out;
        }
        double[] basis = spline.getSplineCoef(x, 0);
        if (coefficients == null) {
            ls.applySolution(basis, out);
        } else {
            out[0] = HouseholderCommonLeastSquares.dotQuick(coefficients, basis);
            if (sqrtCov != null) {
                // var = b^t T T^t b, with row i of the packed T holding columns i..n-1
                double var = 0.;
                for (int c = 0; c < basis.length; c++) {
                    double e = 0.;
                    for (int i = 0; i <= c; i++) {
                        e += basis[i] * sqrtCov[i][c - i];
                    }
                    var += e * e;
                }
                out[1] = std * Math.sqrt(var);
            }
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
