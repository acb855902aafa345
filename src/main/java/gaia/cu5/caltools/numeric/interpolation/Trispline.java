package gaia.cu5.caltools.numeric.interpolation;

import gaia.cu1.tools.numeric.interpolation.SplineGenerator;
import gaia.cu1.tools.numeric.leastsquares.HouseholderCommonLeastSquares;
import gaia.cu5.caltools.util.ArrayCloneUtils;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Analogous of <code>Bispline</code> but extended to a three-dimensional domain.
 * The implementation is almost identical, but inidces are embedded in the <code>{x, y, z}</code> 
 * variables and arrays, adding up calculations, etc 
 *  
 * @see Bispline
 * 
 */
public class Trispline {

    private static Logger logger = LoggerFactory.getLogger(Trispline.class);

    protected SplineGenerator xSpline;
    protected SplineGenerator ySpline;
    protected SplineGenerator zSpline;

    private double[] xSplineCoeffs;
    private double[] ySplineCoeffs;
    private double[] zSplineCoeffs;

    // Covariance matrix square-root holding uncertainties on the model coefficients.
    protected double[][] sqrtCovar;

    // Trispline "generalised" coefficients as products of individual (x, y, z)
    // coefficients: b_ijk = b_xi * b_yj * b_zk
    protected double[] trisplineCoeffsArray = null;

    private double[] trisplineParams; // calculated elsewhere, stored here and re-used for repeated evaluations
    private double[] trisplineParamErrs; // only the object knows how errors are represented internally
    private double std;

    public Trispline(double[] xKnots, double[] yKnots, double[] zKnots,
            int xSplineOrder, int ySplineOrder, int zSplineOrder) {

        xSpline = new SplineGenerator(xKnots, xSplineOrder);
        ySpline = new SplineGenerator(yKnots, ySplineOrder);
        zSpline = new SplineGenerator(zKnots, zSplineOrder);

        // These sizes fix the length of the product array; the generator's coefficient arrays
        // replace them later and must have the same lengths.
        xSplineCoeffs = new double[xSplineOrder + 1 + xKnots.length];
        ySplineCoeffs = new double[ySplineOrder + 1 + yKnots.length];
        zSplineCoeffs = new double[zSplineOrder + 1 + zKnots.length];

        // Flat length nx * ny * nz, e.g. 8 * 8 * 8 = 512.
        trisplineCoeffsArray = new double[xSplineCoeffs.length
                * ySplineCoeffs.length * zSplineCoeffs.length];
    }

    public double[] getXKnots() {
        return xSpline.getXKnots();
    }

    public double[] getYKnots() {
        return ySpline.getXKnots();
    }

    public double[] getZKnots() {
        return zSpline.getXKnots();
    }

    public void setTrisplineCoeffs(double xValue, double yValue, double zValue,
            int derivOrderX, int derivOrderY, int derivOrderZ) {

        // Spline coefficients at the given location along each axis.
        // See Bispline.setBisplineCoeffs() for details.
        xSplineCoeffs = xSpline.getSplineCoef(xValue, derivOrderX);
        ySplineCoeffs = ySpline.getSplineCoef(yValue, derivOrderY);
        zSplineCoeffs = zSpline.getSplineCoef(zValue, derivOrderZ);

        logger.trace("xSplineCoeffs: " + Arrays.toString(xSplineCoeffs));
        logger.trace("ySplineCoeffs: " + Arrays.toString(ySplineCoeffs));
        logger.trace("zSplineCoeffs: " + Arrays.toString(zSplineCoeffs));

        // We want to collapse a "scalar-product-like (x_i, y_j, z_k) dependence"
        // into a single array that can be used directy to calculate the
        // n-dimensional spline value: trisplineCoeffsArray[idx] * trisplineParams[idx],
        // with idx = i * ny * nz + j * nz + k
        int xIndex = 0;
        for (double xCoeff : xSplineCoeffs) {

            int yIndex = 0;
            for (double yCoeff : ySplineCoeffs) {

                int zIndex = 0;
                for (double zCoeff : zSplineCoeffs) {

                    // Row-major flattening with z fastest: idx = i*ny*nz + j*nz + k, matching the
                    // parameter order expected by callers.
                    int idx = xIndex * ySplineCoeffs.length * zSplineCoeffs.length
                            + yIndex * zSplineCoeffs.length + zIndex;

                    trisplineCoeffsArray[idx] = xCoeff * yCoeff * zCoeff;
                    zIndex++;
                }
                yIndex++;
            }
            xIndex++;
        }
    }

    /**
     * Returns a copy, so callers cannot alter the stored coefficients.
     */
    public double[] getTrisplineCoeffsArray() {
        return trisplineCoeffsArray.clone();
    }

    private double calcPartialDerivWrtParam(int paramIndex) {
        return trisplineCoeffsArray[paramIndex];
    }

    public void setSqrtCovar(double[][] covar) {
        sqrtCovar = ArrayCloneUtils.cloneMultiDimPrimitiveArray(covar);
    }

    public void setTrisplineParams(double[] splineCoeffs) {
        this.trisplineParams = splineCoeffs.clone();
    }

    /**
     * Interpolated value and corresponding error (if <code>withError</code> is <code>true</code>).
     * 
     * @param x
     * @param y
     * @param z
     * @param withError
     * 
     * @return
     */
    public double[] getModelValue(double x, double y, double z, boolean withError) {

        double[] result = new double[2];

        // Interpolated value
        setTrisplineCoeffs(x, y, z, 0, 0, 0);
        result[0] = HouseholderCommonLeastSquares.dotQuick(trisplineCoeffsArray,
                trisplineParams);

        // Formal uncertainty
        if (withError) {
            result[1] = computeModelError();
        }

        return result;
    }

    private double computeModelError() {

        double result = 0;

        // The full packed square-root covariance takes precedence over diagonal errors.
        if (sqrtCovar != null) {

            logger.trace("computing errors from full Householder covariance with std = " + std + " ... ");

            double sum = 0;
            for (int i = 0; i < trisplineParams.length; i++) {
                // Packed upper-triangular access: element (j, i) is at [j][i - j].
                double colSum = 0;
                for (int j = 0; j <= i; j++) {
                    colSum += sqrtCovar[j][i - j] * trisplineCoeffsArray[j];
                }
                sum += colSum * colSum;
            }
            // A non-positive std, including the unset default 0, is treated as 1.
            double sdev = (std > 0) ? std : 1;
            result = sum * sdev * sdev;

        } else if (trisplineParamErrs != null) {
            logger.trace("computing errors from diagonal elements only; bisplineParamErrs: "
                            + Arrays.toString(trisplineParamErrs));
            double[] e = new double[trisplineParamErrs.length];
            for (int i = 0; i < trisplineParamErrs.length; i++) {
                e[i] = trisplineParamErrs[i] * calcPartialDerivWrtParam(i);
            }
            // Diagonal-only propagation: sum of (err_i * coeff_i)^2, ignoring parameter
            // correlations.
            result = HouseholderCommonLeastSquares.dotQuick(e, e);
        }

        // Results at or below the smallest positive double are returned unrooted, so zero stays
        // zero.
        if (result > Double.MIN_VALUE) {
            result = Math.sqrt(result);
        }

        return result;
    }

    // Diagonal parameter errors, used for the model error when no
    // square-root covariance has been set.
    public void setTrisplineParamErrs(double[] coeffErrors) {
        this.trisplineParamErrs = coeffErrors.clone();
    }

    public void setStd(double std) {
        this.std = std;
    }

}
