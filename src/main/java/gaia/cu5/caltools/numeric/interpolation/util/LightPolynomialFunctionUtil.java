package gaia.cu5.caltools.numeric.interpolation.util;

import gaia.cu5.caltools.numeric.interpolation.LightPolynomialFunction;
import gaia.cu5.caltools.numeric.stats.CtSimpleStatistics;
import gaia.cu5.caltools.util.ArrayUtil;

import java.util.Random;

import org.apache.commons.math4.legacy.linear.CholeskyDecomposition;
import org.apache.commons.math4.legacy.linear.DecompositionSolver;
import org.apache.commons.math4.legacy.linear.MatrixUtils;
import org.apache.commons.math4.legacy.linear.RealMatrix;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility to create a LightPolynomialFunction by constrained fitting of a set of (X,Y) Points
 */
public final class LightPolynomialFunctionUtil {

    private static final Logger LOGGER =
            LoggerFactory.getLogger(LightPolynomialFunctionUtil.class.getCanonicalName());
    private static final int SIGMA_CLIP_DEFAULT_MAX_ITERATIONS = 10;
    private static final int RANSAC_DEFAULT_ITERATIONS = 1000;
    private static final long RANSAC_SEED = 4598574987345L;
    private static final String POLY_PARAMS = "Polynomial parameters = ";

    private LightPolynomialFunctionUtil() {
        // Utility class.
    }

    /**
     * <p>
     * Fit polynomial to data with clipping of outlier points (constrained least squares). This
     * algorithm iteratively: fits a poly to all non-outlier data, finds the outliers that are clip
     * number sigma away from the fit, removing them, and iterates to convergence, that is, until
     * no more new outliers are excluded from or rescued into the fit.
     * </p>
     * <p>
     * The outlier determination is based on the median absolute deviation of the residuals around
     * the previous solution.
     * </p>
     *
     * @param maxIterations
     *     the maximum number of clip iterations
     * @param orders
     *     the array of coefficient orders. A value of 0 means the input partial order x^k is not
     *     included in the fit i.e. poly is of the form: a0 + a1x + a3x^3 etc. Only entries equal
     *     to 1 are included in the fit, so their count is the number of fit parameters.
     * @param x
     *     the X values of input Points
     * @param y
     *     the Y values of input Points
     * @param clip
     *     the clipping value
     * @param yerrs
     *     the Y uncertainties for each input Point
     * @param outliers
     *     in input this must be true for any x or y values known to be bad a priori. At the end of
     *     the fitting the boolean values of this array are set to true for any values that should
     *     be treated as outliers.
     * @return a LightPolynomialFunction constrained fit fitted across the input points excluding
     * outliers as returned by reference in the outliers parameter
     */
    public static LightPolynomialFunction fitPolyClipped(final int[] orders,
            final double[] x,
            final double[] y,
            final double[] yerrs,
            final double clip,
            final boolean[] outliers,
            final int maxIterations) {

        // Check inputs
        checkInputs(orders, x, y, yerrs, outliers);

        // The loop stops on whichever comes first: no flag changed in a pass, maxIterations passes
        // done, or fewer inliers left than fit parameters.
        boolean converged = false;
        int iterations = 0;

        int nInliers = numberOfInliers(outliers);
        int numParams = numParams(orders);
        boolean constrained = true;
        // Stays null only when maxIterations is zero or less, since the loop body then never runs
        // and null is returned.
        LightPolynomialFunction polyFit = null;

        // Iterate to convergence, i.e. either no new outliers detected or maximum iterations reached
        while (iterations++ < maxIterations && !converged && constrained) {

            // Fill arrays for input to fitPoly
            double[] xin = new double[nInliers];
            double[] yin = new double[nInliers];
            double[] yerrin = new double[nInliers];
            // j fills the compacted arrays in input order, so index i in xin, yin and yerrin maps
            // back to the i-th inlier of x.
            int j = 0;
            for (int i = 0; i < x.length; i++) {
                if (!outliers[i]) {
                    xin[j] = x[i];
                    yin[j] = y[i];
                    yerrin[j++] = yerrs[i];
                }
            }

            // Fit constrained poly to non-outliers
            polyFit = fitPoly(orders, xin, yin, yerrin);

            int nNewOutliers = 0;
            int nNewInliers = 0;
            // With exactly numParams inliers the fit passes through every point and all residuals
            // are near zero, so no clipping is done and that pass counts as converged.
            if (nInliers > numParams) {

                // Compute residuals
                double[] absDev = new double[nInliers];
                for (int i = 0; i < nInliers; i++) {
                    // Only inlier residuals enter the MAD, so earlier outliers cannot widen the
                    // clipping scale.
                    absDev[i] = Math.abs(polyFit.getValue(xin[i]) - yin[i]);
                }

                // Compute MAD - equivalent Gaussian sigma for normally distributed set
                double mad = 1.48 * CtSimpleStatistics.getMedian(absDev);

                // Detect new outliers (and rescued outliers) in input Points.
                // We're considering all data, because previously detected outliers can be rescued, and
                // conversely, previously rescued Points can be discarded in the updated fit.
                for (int i = 0; i < x.length; i++) {
                    // If more than half of the inlier residuals are exactly zero, mad is zero and
                    // sigmas becomes infinite or NaN; a NaN sigma neither fails nor passes the
                    // clip, so that point's flag is left as it is.
                    double sigmas = Math.abs((polyFit.getValue(x[i]) - y[i]) / mad);
                    // If not already detected as outlier, add it to outliers list if fails clipping
                    if (!outliers[i]) {
                        // Strictly greater: a point exactly at clip sigmas stays an inlier, and on
                        // the rescue branch below it also stays an outlier.
                        if (sigmas > clip) {
                            outliers[i] = true;
                            nNewOutliers++;
                        }
                    }
                    // Else in the unlikely event that an outlier is rescued by the updated fit,
                    // then label it as inlier.
                    else {
                        // A priori outliers passed in by the caller can be rescued here too,
                        // because all points are tested against each new fit.
                        if (sigmas < clip) {
                            outliers[i] = false;
                            nNewInliers++;
                        }
                    }
                }
            }

            // Debug mode: printing to debug dump the number of rejected and rescued data
            LOGGER.debug("Iteration " + iterations + " detected " + nNewOutliers + " new outliers and rescued "
                    + nNewInliers + " former outliers.");

            // Both counts must be zero; a pass that rejects and rescues the same number of points
            // still changes the set and is not converged.
            converged = nNewOutliers == 0 && nNewInliers == 0;

            // Update inliers count, to re-evaluate the loop condition
            nInliers += nNewInliers;
            // Example: 40 inliers, 3 rescued and 5 rejected gives 38 for the next pass.
            nInliers -= nNewOutliers;

            // If clipping leaves fewer inliers than parameters, the loop ends and the fit from
            // this pass is returned, while outliers already holds the flags that caused the stop.
            constrained = nInliers >= numParams;

        }

        // The returned fit was made before the last flag update, so when the loop ends without
        // converging it does not match the final outliers array exactly.
        return polyFit;
    }

    /**
     * Fit polynomial to data with clipping of outlier points.
     *
     * @param orders
     *     the array of coefficient orders. A value of 0 means the input partial order x^k is not
     *     included in the fit i.e. poly is of the form: a0 + a1x + a3x^3 etc. Only entries equal
     *     to 1 are included in the fit, so their count is the number of fit parameters.
     * @param x
     *     the X values of input Points
     * @param y
     *     the Y values of input Points
     * @param clip
     *     the clipping value
     * @param yerrs
     *     the Y uncertainties for each input Point
     * @param outliers
     *     in input this must be true for any x or y values known to be bad a priori. At the end of
     *     the fitting the boolean values of this array are set to true for any values that should
     *     be treated as outliers.
     * @return a LightPolynomialFunction constrained fit fitted across the input points excluding
     * outliers as returned by reference in the outliers parameter
     */
    public static LightPolynomialFunction fitPolyClipped(final int[] orders,
            final double[] x,
            final double[] y,
            final double[] yerrs,
            final double clip,
            final boolean[] outliers) {

        // Defaults to SIGMA_CLIP_DEFAULT_MAX_ITERATIONS passes (10).
        return fitPolyClipped(orders, x, y, yerrs, clip, outliers, SIGMA_CLIP_DEFAULT_MAX_ITERATIONS);
    }

    /**
     * Fit polynomial to data with clipping of outlier points (constrained least squares).
     *
     * @param order
     *     the maximum order of the polynomial. Fitting a 0 order x^0 term is non-sensical, so the
     *     minimum order for this calling function is 1. LightPolynomialFunction with order 1 is of
     *     the form: ax+b.
     * @param x
     *     the X values of input Points
     * @param y
     *     the Y values of input Points
     * @param clip
     *     the clipping value
     * @param yerrs
     *     the Y uncertainties for each input Point
     * @param outliers
     *     in input this must be true for any x or y values known to be bad a priori. At the end of
     *     the fitting the boolean values of this array are set to true for any values that should
     *     be treated as outliers.
     * @return a LightPolynomialFunction constrained fit fitted across the input points excluding
     * outliers as returned by reference in the outliers parameter
     */
    public static LightPolynomialFunction fitPolyClipped(final int order,
            final double[] x,
            final double[] y,
            final double[] yerrs,
            final double clip,
            final boolean[] outliers) {

        // Example: order 2 gives orders {1,1,1}, that is a0 + a1x + a2x^2 with three parameters.
        int[] orders = new int[order + 1];
        for (int i = 0; i < (order + 1); i++) {
            orders[i] = 1;
        }
        return fitPolyClipped(orders, x, y, yerrs, clip, outliers);
    }

    /**
     * Fit polynomial to data with clipping of outlier points (constrained least squares).
     *
     * @param order
     *     the array of coefficient orders. A value of 0 means the input partial order x^k is not
     *     included in the fit. Only entries equal to 1 are included in the fit.
     * @param x
     *     the X values of input Points
     * @param y
     *     the Y values of input Points
     * @param clip
     *     the clipping value
     * @param yerrs
     *     the Y uncertainties for each input Point
     * @return a LightPolynomialFunction constrained fit fitted across the input points excluding
     * outliers
     */
    public static LightPolynomialFunction fitPolyClipped(final int[] order,
            final double[] x,
            final double[] y,
            final double[] yerrs,
            final double clip) {

        // All points start as inliers.
        boolean[] outliers = new boolean[x.length];

        return fitPolyClipped(order, x, y, yerrs, clip, outliers);
    }

    /**
     * Fit polynomial to data with clipping of outlier points (constrained least squares).
     *
     * @param order
     *     the maximum order of the polynomial. Fitting a 0 order x^0 term is non-sensical, so the
     *     minimum order for this calling function is 1. LightPolynomialFunction with order 1 is of
     *     the form: ax+b.
     * @param x
     *     the X values of input Points
     * @param y
     *     the Y values of input Points
     * @param clip
     *     the clipping value
     * @param yerrs
     *     the Y uncertainties for each input Point
     * @return a LightPolynomialFunction constrained fit fitted across the input points excluding
     * outliers
     */
    public static LightPolynomialFunction fitPolyClipped(final int order,
            final double[] x,
            final double[] y,
            final double[] yerrs,
            final double clip) {

        // Include all terms up to the given order
        int[] orders = new int[order + 1];
        // Example: order 3 gives {1,1,1,1}, four parameters.
        for (int i = 0; i < (order + 1); i++) {
            orders[i] = 1;
        }
        boolean[] outliers = new boolean[x.length];

        return fitPolyClipped(orders, x, y, yerrs, clip, outliers);
    }

    /**
     * Fit polynomial to data with RANSAC algorithm for outlier removal.
     *
     * @param order
     *     the maximum order of the polynomial. For example, order=3 will produce polynomial a0 + a1x
     *     + a2x^2 + a3x^3.
     * @param x
     *     the X values of input Points
     * @param y
     *     the corresponding Y values to x
     * @param clip
     *     the clipping value in sigmas
     * @param yerrs
     *     the Y uncertainties for each input Point
     * @return a LightPolynomialFunction constrained fit fitted to the input points excluding
     * outliers
     */
    public static LightPolynomialFunction fitPolyRansac(final int order,
            final double[] x,
            final double[] y,
            final double[] yerrs,
            final double clip) {
        // Example: order 3 gives {1,1,1,1}, so each RANSAC sample holds 4 points.
        int[] orders = new int[order + 1];
        for (int i = 0; i < (order + 1); i++) {
            orders[i] = 1;
        }
        // The outlier flags are written to a throwaway array, and RANSAC_DEFAULT_ITERATIONS (1000)
        // samples are drawn.
        return fitPolyRansac(orders, x, y, yerrs, new boolean[x.length], clip, RANSAC_DEFAULT_ITERATIONS);
    }

    /**
     * Fit polynomial to data with RANSAC algorithm for outlier removal.
     *
     * @param order
     *     the array of coefficient orders. A value of 0 means the input partial order x^k is not
     *     included in the fit. For example, order={1,1,1,1} will produce polynomial a0 + a1x
     *     + a2x2 + a3x3.
     * @param x
     *     the X values of input Points
     * @param y
     *     the corresponding Y values to x
     * @param yerrs
     *     the Y uncertainties for each input Point
     * @param outliers
     *     on output input reference to boolean array will contain boolean array of size x.length
     *     with true values flagging the indices of outliers
     * @param clip
     *     the clipping value in sigmas
     * @param iterations
     *     the number of RANSAC iterations
     * @return a LightPolynomialFunction fit with RANSAC outlier removal algorithm
     */
    public static LightPolynomialFunction fitPolyRansac(final int[] order,
            final double[] x,
            final double[] y,
            final double[] yerrs,
            final boolean[] outliers,
            final double clip,
            final int iterations) {

        // RANSAC algorithm parameters
        final int numParams = numParams(order);

        // Minimum set size is the number of parameters of the fit
        int setSize = numParams;

        // Holds the flags of the best sample so far; all false (every point an inlier) if no
        // sample ever has a nonzero consensus.
        boolean[] outliersForLargestConsensusSet = new boolean[x.length];
        int largestConsensusSet = 0; // The size of the largest consensus set so far

        // A fixed seed makes results repeat exactly for the same input.
        Random rng = new Random(RANSAC_SEED);
        // Shuffling a permutation of indices and taking the first setSize entries gives samples
        // with no repeated point.
        int[] indices = new int[x.length];
        for (int i = 0; i < x.length; i++) {
            indices[i] = i;
        }

        // There are no input checks here: with fewer points than parameters, or unequal array
        // lengths, the sample fill below fails with an array index error.
        for (int iterationIdx = 0; iterationIdx < iterations; iterationIdx++) {
            // Data sample is randomly subset from the input data
            double[] xSample = new double[setSize];
            double[] ySample = new double[setSize];
            double[] yerrSample = new double[setSize];

            // Shuffle to insure that each sample has equal probability of being selected
            ArrayUtil.shuffleArray(indices, rng);
            // The sample holds exactly numParams points, so the fit interpolates them with no
            // spare freedom.
            for (int sampleIdx = 0; sampleIdx < setSize; sampleIdx++) {
                int randomSampleIdx = indices[sampleIdx];
                xSample[sampleIdx] = x[randomSampleIdx];
                ySample[sampleIdx] = y[randomSampleIdx];
                yerrSample[sampleIdx] = yerrs[randomSampleIdx];
            }

            // Determine the consensusSetSize (number of inliers)
            // fitting the model to the random subset (randomSample).
            LightPolynomialFunction polyFit = fitPoly(order, xSample, ySample, yerrSample);
            int consensusSetSize = 0;
            // A new array on each pass, so flags from earlier samples do not carry over.
            boolean[] outliersSample = new boolean[x.length];
            for (int idx = 0; idx < x.length; idx++) {
                double delta = Math.abs(polyFit.getValue(x[idx]) - y[idx]);
                // Unlike fitPolyClipped, the scale here is each point's own yerrs, not a MAD of
                // residuals; a zero yerr gives an infinite or NaN sigma and marks that point an
                // outlier.
                double sigmas = delta / yerrs[idx];
                // Mark outliers using a clip in standard deviations of the fit
                if (sigmas < clip) {
                    consensusSetSize++;
                }
                else {
                    outliersSample[idx] = true;
                }
            }

            // Strictly greater: on ties the earliest sample is kept, which, with the fixed seed,
            // keeps results repeatable.
            if (consensusSetSize > largestConsensusSet) {
                // This fit gives largest sample yet, so update quantities
                largestConsensusSet = consensusSetSize;
                // Copied rather than aliased, because outliersSample is replaced on the next pass.
                System.arraycopy(outliersSample, 0, outliersForLargestConsensusSet, 0, x.length);
            }
        }

        // Now refit using the largest consensus set
        int nInliers = numberOfInliers(outliersForLargestConsensusSet);

        // Fill arrays for input to fitPoly
        double[] xin = new double[nInliers];
        // The consensus set size is not checked against numParams; if it is smaller, fitPolyCoeffs
        // throws IllegalArgumentException.
        double[] yin = new double[nInliers];
        double[] yerrin = new double[nInliers];
        int j = 0;
        for (int i = 0; i < x.length; i++) {
            if (!outliersForLargestConsensusSet[i]) {
                xin[j] = x[i];
                yin[j] = y[i];
                yerrin[j++] = yerrs[i];
            }
        }

        // Copy outliers array to input reference
        System.arraycopy(outliersForLargestConsensusSet, 0, outliers, 0, x.length);

        // The final fit uses every consensus point, not only the minimal sample, and no further
        // clipping is done against it.
        return fitPoly(order, xin, yin, yerrin);
    }

    /**
     * Fit polynomial to data.
     *
     * @param orders
     *     the array of coefficient orders. A value of 0 means the input partial order x^k is not
     *     included in the fit i.e. poly is of the form: a0 + a1x + a3x^3 etc. Only entries equal
     *     to 1 are included in the fit, so their count is the number of fit parameters.
     * @param x
     *     the X values of input Points
     * @param y
     *     the corresponding Y values to x, to be fitted
     * @param yerrs
     *     the Y uncertainties for each input Point
     * @return a LightPolynomialFunction fit to all input Points
     */
    public static LightPolynomialFunction fitPoly(final int[] orders,
            final double[] x,
            final double[] y,
            final double[] yerrs) {

        // coeffs has orders.length entries, with zeros at excluded powers, so
        // LightPolynomialFunction gets a full coefficient array.
        double[] coeffs = fitPolyCoeffs(orders, x, y, yerrs);
        return new LightPolynomialFunction(coeffs);
    }

    /**
     * Fit polynomial to data.
     *
     * @param order
     *     the maximum order of the polynomial. Fitting a 0 order x^0 term is non-sensical, so the
     *     minimum order for this calling function is 1. LightPolynomialFunction with order 1 is of
     *     the form: ax+b.
     * @param x
     *     the X values of input Points
     * @param y
     *     the corresponding Y values to x, to be fitted
     * @param yerrs
     *     the Y uncertainties for each input Point
     * @return a LightPolynomialFunction fit to all input Points
     */
    public static LightPolynomialFunction fitPoly(final int order,
            final double[] x,
            final double[] y,
            final double[] yerrs) {

        // Include all terms up to the given order
        int[] orders = new int[order + 1];
        // Example: order 1 gives {1,1}, a straight line a0 + a1x.
        for (int i = 0; i < (order + 1); i++) {
            orders[i] = 1;
        }

        return fitPoly(orders, x, y, yerrs);
    }

    /**
     * Fits polynomial coefficients to data: each row of the x and y matrices is divided by the
     * Y uncertainty of that Point. The fit is performed here by multiplying input matrices
     * directly.
     *
     * @param orders
     *     the array of coefficient orders. A value of 0 means the input partial order x^k is not
     *     included in the fit i.e. poly is of the form: a0 + a1x + a3x^3 etc. Only entries equal
     *     to 1 are included in the fit, so their count is the number of fit parameters.
     * @param x
     *     the X values of input Points
     * @param y
     *     the Y values of input Points
     * @param yerrs
     *     the Y uncertainties for each input Point
     * @return the coefficients of the fit
     */
    public static double[] fitPolyCoeffs(final int[] orders,
            final double[] x,
            final double[] y,
            final double[] yerrs) {

        // Only lengths and the parameter count are checked; zero yerrs are not rejected and would
        // put infinities into the matrices.
        checkInputs(orders, x, y, yerrs);

        int numParams = numParams(orders);

        // Create matrix of predictor variable
        int numData = x.length;
        // One row per point and one column per included power.
        RealMatrix xMat = MatrixUtils.createRealMatrix(numData, numParams);
        RealMatrix yMat = MatrixUtils.createRealMatrix(numData, 1);

        for (int r = 0; r < numData; r++) {
            // Both sides are divided by yerr, so after XᵀX the weight per point is
            // 1/yerr^2, the usual chi-square weighting.
            yMat.setEntry(r, 0, y[r] / yerrs[r]);
            // xx steps through x^0, x^1, x^2 for every entry of orders, even excluded ones, so
            // each column keeps its true power.
            double xx = 1;
            int idx = 0;
            for (int element : orders) {
                if (element == 1) {
                    xMat.setEntry(r, idx, xx / yerrs[r]);
                    idx++;
                }
                // Example: orders {1,0,1} and x=2 give columns 1 and 4 (x^0 and x^2), each divided
                // by yerr.
                xx *= x[r];
            }
        }

        // Solve the system (X*X)*params = (X*Y), where X is the matrix containing the X values of x,
        // i.e. its different columns contain the included powers x^0, x^1, x^2 etc for all data
        RealMatrix xtx = xMat.transpose().multiply(xMat);
        // The normal equations give a numParams x numParams system whatever the number of points.
        RealMatrix xty = xMat.transpose().multiply(yMat);

        // params = (X*X)^-1 dot (X*Y)

        // Solve system using Cholesky decomposition
        CholeskyDecomposition chol = new CholeskyDecomposition(xtx,
                Double.MAX_VALUE,
                0d);
        // Double.MAX_VALUE and 0 as thresholds in effect turn off the symmetry and positivity
        // checks; a singular matrix, such as repeated x values fewer than numParams, fails in
        // solve instead.
        DecompositionSolver decompSolver = chol.getSolver();
        RealMatrix params;

        params = decompSolver.solve(xty);

        // Extract coeffs from fitted params
        double[] coeffs = new double[orders.length];
        // idx walks params in the same order the columns were filled, mapping each solved value
        // back to its power.
        int idx = 0;
        for (int p = 0; p < orders.length; p++) {
            if (orders[p] == 1) {
                coeffs[p] = params.getEntry(idx, 0);
                idx++;
            }
        }

        return coeffs;
    }

    /**
     * Fits polynomial coefficients to data: each row of the x and y matrices is divided by the
     * Y uncertainty of that Point. The fit is performed here by multiplying input matrices
     * directly.
     *
     * @param order
     *     the maximum order of the polynomial. Fitting a 0 order x^0 term is non-sensical, so the
     *     minimum order for this calling function is 1. LightPolynomialFunction with order 1 is of
     *     the form: ax+b.
     * @param x
     *     the X values of input Points
     * @param y
     *     the Y values of input Points
     * @param yerrs
     *     the Y uncertainties for each input Point
     * @return the coefficients of the fit
     */
    public static double[] fitPolyCoeffs(final int order,
            final double[] x,
            final double[] y,
            final double[] yerrs) {

        // Include all terms up to the given order
        int[] orders = new int[order + 1];
        for (int i = 0; i < (order + 1); i++) {
            orders[i] = 1;
        }

        return fitPolyCoeffs(orders, x, y, yerrs);
    }

    /**
     * Returns the total number of coefficient parameters included in the polynomial fit.
     *
     * @param orders
     *     the array of coefficient orders. A value of 0 means the input partial order x^k is not
     *     included in the fit i.e. poly is of the form: a0 + a1x + a3x^3 etc. Only entries equal
     *     to 1 are included in the fit.
     * @return the count of orders equal to 1
     */
    private static int numParams(final int[] orders) {
        // Only entries equal to 1 count; any other value, such as 2 or -1, is treated like 0 both
        // here and in the matrix fill.
        int numParams = 0;
        for (int o : orders) {
            if (o == 1) {
                numParams++;
            }
        }
        return numParams;
    }

    /**
     * @param orders
     *     the array of coefficient orders. A value of 0 means the input partial order x^k is not
     *     included in the fit i.e. poly is of the form: a0 + a1x + a3x^3 etc. Only entries equal
     *     to 1 are included in the fit, so their count is the number of fit parameters.
     * @param x
     *     the X values of input Points
     * @param y
     *     the Y values of input Points
     * @param yerrs
     *     the Y uncertainties for each input Point
     */
    private static void checkInputs(final int[] orders, final double[] x, final double[] y, final double[] yerrs) {

        // Check that x, y and yerrs have the same size
        if (x.length != y.length || x.length != yerrs.length) {
            // The message names only X and Y, but a yerrs length mismatch also ends up here.
            throw new IllegalArgumentException("Inconsistent number of X and Y values!");
        }

        // Test if there are enough data points to constrain the polynomial fit.
        if (numParams(orders) > x.length) {
            // Equal counts pass, so an exactly determined fit with no residual freedom is allowed.
            throw new IllegalArgumentException(POLY_PARAMS + numParams(orders) + "; number of data points = "
                    + x.length + ": too few data points to constrain fit!");
        }
    }

    /**
     * @param orders
     *     the array of coefficient orders. A value of 0 means the input partial order x^k is not
     *     included in the fit i.e. poly is of the form: a0 + a1x + a3x^3 etc. Only entries equal
     *     to 1 are included in the fit, so their count is the number of fit parameters.
     * @param x
     *     the X values of input Points
     * @param y
     *     the Y values of input Points
     * @param yerrs
     *     the Y uncertainties for each input Point
     * @param outliers
     *     true for any x or y values known to be bad a priori
     */
    private static void checkInputs(final int[] orders,
            final double[] x,
            final double[] y,
            final double[] yerrs,
            final boolean[] outliers) {

        // The outliers length is not checked against x; a shorter array leads to an index error
        // when the fit loop reads outliers[i].
        checkInputs(orders, x, y, yerrs);

        // Check final step for constrained fit i.e. enough data to constrain poly
        int nInliers = numberOfInliers(outliers);
        // Checks the caller's a priori flags before any fitting, so a run that starts with too few
        // inliers fails rather than fitting.
        if (numParams(orders) > nInliers) {
            throw new IllegalArgumentException(POLY_PARAMS + numParams(orders) + "; number of inlying data points = "
                    + nInliers + ": too few inlying data points to constrain fit!");
        }
    }

    /**
     * Counts false entries; an empty array gives 0.
     */
    private static int numberOfInliers(boolean[] outliers) {
        int nInliers = 0;
        for (boolean outlier : outliers) {
            if (!outlier) {
                nInliers++;
            }
        }
        return nInliers;
    }

}
