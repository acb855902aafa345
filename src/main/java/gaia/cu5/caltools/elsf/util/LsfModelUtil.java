package gaia.cu5.caltools.elsf.util;

import Jama.Matrix;

import gaia.cu1.mdb.cu3.empiricallsf.dm.BasisComponent1D;
import gaia.cu1.mdb.cu3.empiricallsf.dmimpl.BasisComponent1DImpl;
import gaia.cu5.caltools.elsf.model.Ll088SubsetCore;

import org.apache.commons.math4.legacy.linear.Array2DRowRealMatrix;
import org.apache.commons.math4.legacy.linear.ArrayRealVector;
import org.apache.commons.math4.legacy.linear.DecompositionSolver;
import org.apache.commons.math4.legacy.linear.LUDecomposition;
import org.apache.commons.math4.legacy.linear.RealMatrix;
import org.apache.commons.math4.legacy.linear.RealVector;

/**
 * Various utility methods related to the LSF model, especially for generating an LSF basis function.
 * The right tail model function is defined as (with z = x - alpha):
 * 
 * <pre>
 *          || 0.0                                  if x < alpha
 * T_R(x) = || gamma[0] * z^3 + gamma[1] * z^4      if alpha <= x < beta
 *          || gamma[2] / x^2                       if x >= beta
 * </pre>
 * 
 * The left tail model is the mirror image: T_L(x) = T_R(|x|) for x <= 0 and 0.0 for x > 0.
 * 
 * The coefficients of the tail model (parameter gamma) are defined such that the two model pieces agree in value
 * and first derivative at beta and so that the integral = 1.
 * 
 * The basis component is fitted as N_L * T_L(x) + N_R * T_R(x) + B(x), where B(x) is a biquartic spline.
 */
public final class LsfModelUtil {

    private LsfModelUtil() {
        // Empty constructor.
    }

    /**
     * Get the value and the first & second derivatives of the right tail function with respect
     * to the abscissa.
     * @param x the value at which the tail model should be evaluated.
     * @param alpha tail transition position.
     * @param beta tail outer cut off position.
     * @param gamma coefficients of the tail model.
     * @param includeFirstDerivative if the first derivative should be calculated
     * @param includeSecondDerivative if the second derivative should be calculated
     * 
     * @return value and requested derivatives of the right tail function at {@code x}; entries not requested are NaN
     */
    public static double[] getRightTailFunction(double x, double alpha, double beta, double[] gamma, boolean includeFirstDerivative,
            boolean includeSecondDerivative) {
        double[] result = new double[] { Double.NaN, Double.NaN, Double.NaN };

        // Below alpha both pieces are switched off, so all requested derivatives are zero as well.
        if (x < alpha) {
            result[0] = 0.0;
            if (includeFirstDerivative) {
                result[1] = 0.0;
            }
            if (includeSecondDerivative) {
                result[2] = 0.0;
            }

        } else if (x < beta) {

            double z = x - alpha;
            double f = gamma[1] * z;
            // In Horner form, z^3 * (gamma[0] + gamma[1] * z) equals gamma[0] z^3 + gamma[1] z^4.
            result[0] = z * z * z * (gamma[0] + f);

            if (includeFirstDerivative) {
                result[1] = z * z * (3.0 * gamma[0] + 4.0 * f);
            }
            if (includeSecondDerivative) {
                result[2] = 6.0 * z * (gamma[0] + 2.0 * f);
            }

        } else {
            // The outer piece is evaluated at x, not z; a zero x would only give a division by
            // zero if beta were not positive.
            result[0] = gamma[2] / (x * x);
            if (includeFirstDerivative) {
                result[1] = -2.0 * gamma[2] / (x * x * x);
            }
            if (includeSecondDerivative) {
                result[2] = 6.0 * gamma[2] / (x * x * x * x);
            }

        }

        return result;
    }

    /**
     * Get the value and the first & second derivatives of the left tail function with respect
     * to the abscissa.
     * 
     * @param x the value at which the tail model should be evaluated.
     * @param alpha tail transition position.
     * @param beta tail outer cut off position.
     * @param gamma coefficients of the tail model.
     * @param includeFirstDerivative if the first derivative should be calculated
     * @param includeSecondDerivative if the second derivative should be calculated
     * 
     * @return value and requested derivatives of the left tail function at {@code x}; entries not requested are NaN
     */
    public static double[] getLeftTailFunction(double x, double alpha, double beta, double[] gamma, boolean includeFirstDerivative, boolean includeSecondDerivative) {

        double[] result = new double[] { Double.NaN, Double.NaN, Double.NaN };
        // For x > 0 the left tail is zero. At x = 0 the mirrored right tail is used, which is also
        // zero when alpha is zero.
        if (x > 0) {
            result[0] = 0.0;

            if (includeFirstDerivative) {
                result[1] = 0.0;
            }
            if (includeSecondDerivative) {
                result[2] = 0.0;
            }

        } else {
            // Use the right functions.
            double[] rightTailFunction = getRightTailFunction(Math.abs(x), alpha, beta, gamma, includeFirstDerivative, includeSecondDerivative);
            result[0] = rightTailFunction[0];

            if (includeFirstDerivative) {
                // Mirroring x to -x flips the sign of odd derivatives only; the value and second
                // derivative keep their sign.
                result[1] = -rightTailFunction[1];
            }
            if (includeSecondDerivative) {
                result[2] = rightTailFunction[2];
            }
        }

        return result;
    }

    /**
     * Compute the coefficients of the tail model functions.
     * @param alpha tail transition position.
     * @param beta tail outer cut off position.
     * @return coefficients of the tail model functions.
     */
    public static double[] computeLL088TailCoeffs(double alpha, double beta) {
        //@formatter:off
        double[] coeffs1 = {
                Math.pow(beta-alpha, 3.0),
                Math.pow(beta-alpha, 4.0),
                -Math.pow(beta,-2.0)
        };
        double const1 = 0.0;
        
        double[] coeffs2 = {
                3.0*Math.pow(beta-alpha, 2.0),
                4.0*Math.pow(beta-alpha, 3.0),
                2.0*Math.pow(beta,-3.0)
        };
        double const2 = 0.0;
        
        double[] coeffs3 = {
                Math.pow(beta-alpha, 4.0)/4.0,
                Math.pow(beta-alpha, 5.0)/5.0,
                1.0/beta
        };
        double const3 = 1.0;
        
        //@formatter:on

        RealMatrix coefficients = new Array2DRowRealMatrix(new double[][] {coeffs1, coeffs2, coeffs3}, true);
        // Rows are: value match at beta (cubic/quartic piece minus gamma[2]/beta^2 = 0),
        // first-derivative match at beta, and unit integral over [alpha, inf). For alpha = 0, beta
        // = 1 the rows are {1, 1, -1}, {3, 4, 2}, {1/4, 1/5, 1}.
        RealVector constants = new ArrayRealVector(new double[] {const1, const2, const3}, true);

        // LU throws if the system is singular, e.g. when beta equals alpha, where the first two
        // columns become zero; beta must exceed alpha and be nonzero.
        DecompositionSolver solver = new LUDecomposition(coefficients).getSolver();
        RealVector solution = solver.solve(constants);

        double[] tailCoeffs = solution.toArray();
        return tailCoeffs;
    }

    /**
     * Fit the core of the LL088-like LSF.
     * @param y the sampled signal of the LSF.
     * @param dx sampling step size
     * @return a {@link Ll088SubsetCore} object with the results
     */
    public static Ll088SubsetCore fitLl088SubsetCore(double[] y, double dx) {
        // A single component with unit weight; sample size, component id and solution id are fixed
        // placeholders of 1, 1 and 0.
        BasisComponent1D bc = fitBasisComponent1D(y, dx, false, (byte) 1, (short) 1, 0L);
        Ll088SubsetCore ll088 = new Ll088SubsetCore();
        ll088.setBasisCoefficients(bc);
        ll088.setBasisWeights(new double[] {1.0});
        return ll088;
    }

    /**
     * Fit a basis component to the sampled LSF signal, which then can be used to generate the semi-analytical LSF model using 
     * linear combinations of basis components and basis weights.
     * @param y the sampled signal of the LSF.
     * @param dx sampling step size
     * @param isAc true if the basis component is for AC data.
     * @param sampleSize sample size stored in the basis component
     * @param componentId component id of the parent solution
     * @param solId solution id of the parent solution
     * @return a {@link BasisComponent1D} object with the results
     */
    public static BasisComponent1D fitBasisComponent1D(double[] y, double dx, boolean isAc, byte sampleSize, short componentId, long solId) {

        double alpha = 0.0;
        int n = y.length;
        // The samples are assumed centred on zero, so beta is half the sampled span, e.g. n = 11
        // and dx = 0.5 gives xrange = 5 and beta = 2.5.
        double xrange = (n - 1) * dx;
        double beta = xrange / 2.00;

        // Position of the first sample
        double firstSample = -beta;

        // Computation of the coefficients for the tail model.
        double[] gamma = computeLL088TailCoeffs(alpha, beta);

        // Compute the constants for the tails
        double tl = y[0] / getLeftTailFunction(firstSample, alpha, beta, gamma, false, false)[0];
        // The tail amplitudes scale the unit-integral tails so they pass exactly through the two
        // end samples; at +/-beta the tail is gamma[2]/beta^2, so a zero gamma[2] gives an
        // infinite or NaN amplitude.
        double tr = y[n - 1] / getRightTailFunction(-firstSample, alpha, beta, gamma, false, false)[0];

        // Use spline nodal spacing proportional to the length of the array of values
        int nSplines = n - 2;
        // The spacing spans the full sample range over nSplines - 5 intervals, so n must exceed 7
        // for a positive spacing; with n = 7 the divisor is zero and the spacing is infinite.
        double knotSpacing = dx * (n - 1.00) / (nSplines - 5.00);

        // Define the LL088-like LSF for the
        // left and right tails.
        // Spline coefficients set to 0 and tl and tr computed previously          
        Ll088SubsetCore ll088 = new Ll088SubsetCore();
        // The spline amplitudes start at zero so that the tail and spline getters below evaluate
        // only the spline basis shapes and tails, independent of any fitted amplitudes.
        ll088.setBasisCoefficients(alpha, beta, knotSpacing, new double[1][nSplines], new double[] {tl}, new double[] {tr});
        ll088.setBasisWeights(new double[] {1.0});

        // The spline values (a) at each inner sample and the residual
        // signal after removing the tails (b) for the spline fit.
        double[][] a = new double[n - 2][nSplines];
        double[][] b = new double[n - 2][1];

        // Calculate the spline basis functions for each input
        // data point
        for (int i = 1; i < n - 1; i++) {
            double x = firstSample + (double) i * dx;
            // The right-hand side is the signal left over once both tails are removed, so the
            // spline fits only the residual core.
            b[i - 1][0] = y[i] - (ll088.getLeftTailFunction(x, false, false)[0] + ll088.getRightTailFunction(x, false, false)[0]);
            System.arraycopy(ll088.getAllBiquarticSplineValuesAndFirstDerivs(x, false)[0], 0, a[i - 1], 0, nSplines);
        }

        // Constraints at both edges: the spline value and its first derivative are zero.
        double[][] c = new double[4][nSplines];
        double[][] d = new double[4][1];
        // left edge
        double[][] splines = ll088.getAllBiquarticSplineValuesAndFirstDerivs(firstSample, true);
        System.arraycopy(splines[0], 0, c[0], 0, nSplines);
        d[0][0] = 0.0;
        System.arraycopy(splines[1], 0, c[1], 0, nSplines);
        d[1][0] = 0.0;
        // right edge
        splines = ll088.getAllBiquarticSplineValuesAndFirstDerivs(firstSample + (double) (n - 1) * dx, true);
        System.arraycopy(splines[0], 0, c[2], 0, nSplines);
        d[2][0] = 0.0;
        System.arraycopy(splines[1], 0, c[3], 0, nSplines);
        d[3][0] = 0.0;

        // Construct matrices
        Matrix matA = new Matrix(a);
        Matrix matB = new Matrix(b);
        Matrix matC = new Matrix(c);
        Matrix matD = new Matrix(d);

        // This is the Lagrange-multiplier system for least squares under equality constraints:
        // [2A^T A, C^T; C, 0] [x; lambda] = [2A^T b; d]. The four extra rows and columns hold the
        // multipliers.
        Matrix lhs = new Matrix(nSplines + 4, nSplines + 4);
        Matrix rhs = new Matrix(nSplines + 4, 1);

        // Fill the LHS matrix, using the symmetry of the final matrix.
        lhs.setMatrix(0, nSplines - 1, 0, nSplines - 1, matA.transpose().times(matA).times(2.0));
        lhs.setMatrix(0, nSplines - 1, nSplines, nSplines + 3, matC.transpose());
        lhs.setMatrix(nSplines, nSplines + 3, 0, nSplines - 1, matC);

        // Fill the RHS matrix
        rhs.setMatrix(0, nSplines - 1, 0, 0, matA.transpose().times(matB).times(2.0));
        rhs.setMatrix(nSplines, nSplines + 3, 0, 0, matD);

        // Solve the set of linear equations and get the
        // spline coefficients
        Matrix matX = lhs.solve(rhs);
        // Get the coefficients
        double[] biquarticSplineAmplitudes = new double[nSplines];
        // The trailing four solution entries are the Lagrange multipliers and are dropped.
        for (int i = 0; i < nSplines; i++) {
            biquarticSplineAmplitudes[i] = matX.get(i, 0);
        }

        BasisComponent1D bc = new BasisComponent1DImpl();
        bc.setAlpha(alpha);
        bc.setBeta(beta);
        bc.setBiquarticSplineKnotSpacing(knotSpacing);
        bc.setBiquarticSplineAmplitudes(biquarticSplineAmplitudes);
        bc.setTailLeft(tl);
        bc.setTailRight(tr);
        bc.setIsAc(isAc);
        bc.setSampleSize(sampleSize);
        bc.setComponentId(componentId);
        bc.setSolutionId(solId);
        return bc;
    }

}
