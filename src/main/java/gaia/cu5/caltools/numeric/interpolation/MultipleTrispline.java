/*
 * Groups several three-dimensional tensor-product splines that share one concatenated parameter
 * vector and one square-root covariance, and evaluates all of them, or their derivatives, at a
 * common point. The constructor builds one Trispline per knot/order set and records how many
 * parameters each uses. setTrisplineParams, setSqrtCovar and setStd supply fit results computed
 * elsewhere. getSolution walks the parameter vector spline by spline, and getCovariance propagates
 * the packed covariance through each spline's basis products to give the covariance between the
 * spline values.
 */
package gaia.cu5.caltools.numeric.interpolation;

import gaia.cu5.caltools.util.ArrayCloneUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Analogous to <code>MultipleBispline</code>.
 * 
 */
public class MultipleTrispline {

    private static Logger logger = LoggerFactory.getLogger(MultipleTrispline.class);

    Trispline[] trispline;
    int[] paramsPerSpline;
    protected double[][] sqrtCovar;

    private double[] trisplineParams; // Fitted Trispline coefficients
    /**
     * Scales the propagated covariance; stays at 1.0 unless setStd is called.
     */
    private double std; // Fitting residual rms

    public MultipleTrispline(double[][][] multiDimSplineKnots,
            int[][] multiDimSplineOrders) {

        int numTrisplines = multiDimSplineKnots.length;
        if (multiDimSplineOrders.length != numTrisplines) {
            throw new RuntimeException(
                    "Spline knots and order arrays specify different numbers "
                            + "of Trisplines (" + numTrisplines + " / "
                            + multiDimSplineOrders.length + ")");
        }

        trispline = new Trispline[numTrisplines];
        paramsPerSpline = new int[numTrisplines];
        for (int i = 0; i < numTrisplines; i++) {

            double[] xKnots = multiDimSplineKnots[i][0];
            double[] yKnots = multiDimSplineKnots[i][1];
            double[] zKnots = multiDimSplineKnots[i][2];

            int xSplineOrder = multiDimSplineOrders[i][0];
            int ySplineOrder = multiDimSplineOrders[i][1];
            int zSplineOrder = multiDimSplineOrders[i][2];

            trispline[i] = new Trispline(xKnots, yKnots, zKnots, xSplineOrder,
                    ySplineOrder, zSplineOrder);

            // A spline's parameter count is the product of the per-axis basis counts, order + 1 +
            // knot count; cubic on each axis with two knots each gives 6 * 6 * 6 = 216.
            paramsPerSpline[i] = ( xSplineOrder + 1 + xKnots.length) * 
                                 ( ySplineOrder + 1 + yKnots.length) *
                                 ( zSplineOrder + 1 + zKnots.length);
        }

        std = 1.0;

        logger.debug(String.format("Created MultipleBispline composed of %d " +
        		"Trisplines.", numTrisplines));

    }

    public void setSqrtCovar(double[][] givenSqrtCovar) {
        sqrtCovar = ArrayCloneUtils.cloneMultiDimPrimitiveArray(givenSqrtCovar);
    }

    public void setTrisplineParams(double[] trisplineParams) {
        this.trisplineParams = trisplineParams.clone();
    }

    public void setStd(double std) {
        this.std = std;
    }

    /**
     * Spline i uses the next paramsPerSpline[i] entries of trisplineParams, so that array must be
     * set first and laid out spline by spline in construction order.
     */
    public double[] getSolution(double x, double y, double z, int derivOrderX,
            int derivOrderY, int derivOrderZ) {

        int n = trispline.length;
        double[] sol = new double[n];

        int pIdx = 0;

        for (int i = 0; i < n; i++) {
            trispline[i].setTrisplineCoeffs(x, y, z, derivOrderX, derivOrderY, derivOrderZ);
            double[] coeffs = trispline[i].getTrisplineCoeffsArray();
            
            for (int j = 0; j < paramsPerSpline[i]; j++) {
                sol[i] += coeffs[j] * trisplineParams[pIdx++];
            }
        }

        return sol;
    }

    public double[][] getCovariance(double x, double y, double z,
            int derivOrderX, int derivOrderY, int derivOrderZ) {

        int n = trispline.length;
        double[][] cov_z;

        if (sqrtCovar == null) {
            logger.info("Square-root covariance matrix not set; returning zero covariance.");
            cov_z = new double[n][n];
            return cov_z;
        }

        double[][] coeffs = new double[n][];
        int paramsTotal = 0;
        for (int i = 0; i < n; i++) {
            trispline[i].setTrisplineCoeffs(x, y, z, derivOrderX, derivOrderY, derivOrderZ);
            coeffs[i] = trispline[i].getTrisplineCoeffsArray();
            paramsTotal += paramsPerSpline[i];
        }

        // Row k of sqrtCovar stores the upper-triangular factor from column k onward, so entry (k,
        // j) sits at sqrtCovar[k][j - k] and is zero for j < k; each row c_z[i] combines the
        // factor rows belonging to spline i, weighted by that spline's basis products.
        double[][] c_z = new double[n][paramsTotal];
        int aIdxStart = 0; // Defines a range of relevant k indices for each i
        // aIdxStart and aIdxEnd bound the parameter indices of spline i and advance by its
        // parameter count after each pass.
        int aIdxEnd = paramsPerSpline[0];
        for (int i = 0; i < n; i++) {

            for (int j = 0; j < paramsTotal; j++) {
                for (int k = aIdxStart; k < aIdxEnd; k++) {
                    double c_x = (j < k) ? 0 : sqrtCovar[k][j - k];
                    c_z[i][j] += c_x * coeffs[i][k - aIdxStart];
                }
            }
            aIdxStart += paramsPerSpline[i];
            if (i < n - 1) {
                aIdxEnd += paramsPerSpline[i + 1];
            }
        }

        // The covariance between spline values i and j is the dot product of their transformed
        // rows times std squared.
        cov_z = new double[n][n];
        double std2 = std * std;
        for (int i = 0; i < n; i++) {
            for (int j = 0; j < n; j++) {
                for (int k = 0; k < paramsTotal; k++) {
                    cov_z[i][j] += c_z[i][k] * c_z[j][k] * std2;
                }
            }
        }

        return cov_z;
    }
}
