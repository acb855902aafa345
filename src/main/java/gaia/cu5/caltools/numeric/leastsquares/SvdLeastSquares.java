package gaia.cu5.caltools.numeric.leastsquares;

import gaia.cu1.tools.numeric.leastsquares.HouseholderCommonLeastSquares;
import gaia.cu5.caltools.numeric.svd.solver.MySingularValueDecompositionSolver;

import java.util.Arrays;

import org.apache.commons.math4.legacy.linear.MatrixUtils;
import org.apache.commons.math4.legacy.linear.RealMatrix;
import org.apache.commons.math4.legacy.linear.SingularValueDecomposition;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class computes the solution of the normal system
 * of equations:<br>
 * &nbsp; M<sup>T</sup>M x = M<sup>T</sup>y.<br>
 * The normal matrix and the right-hand side are accumulated in this class from the
 * observations provided via the 'inputObs()' methods.<br>
 * The 'solve()' method solves the normal equations by singular value decomposition
 * and derives the parameter covariances from it.
 */
public class SvdLeastSquares {
    /** class logger */
    static private Logger logger = LoggerFactory.getLogger(SvdLeastSquares.class);
    /** number of unknown parameters */
    private final int nPar;
    /** elements of A */
    private final double[][] a;
    /** elements of b */
    private final double[] b;
    /** parameters solution valid flag */
    private boolean isSolved = false;
    /** elements of x */
    private double[] x;
    /** elements of invert(A) as 2d-triangular matrix */
    private final double[][] triCovar;
    /** estimated errors */
    private double[] e;
    /** joker to not be filled n times */
    private boolean isFilled = false;

    /** tolerance passed to the SVD solver */
    private static final double EPS = 1E-15;

    /**
     * Constructor.
     *
     * @param nPar number of unknown parameters
     */
    public SvdLeastSquares(final int nPar) {
        // Save the number of unknown parameters
        this.nPar = nPar;
        // Instantiate all arrays accordingly
        a = new double[nPar][nPar];
        // a is accumulated in its lower triangle only (k <= j) until aFill mirrors it before
        // solving.
        b = new double[nPar];
        // leave triCovar in triangular format
        triCovar = new double[nPar][];
        for (int i = 0; i < nPar; i++) {
            // Row i holds the covariances from column i to nPar - 1, so triCovar[i][0] is the
            // diagonal element and triCovar[i][j] is covariance (i, i + j). For nPar = 3 the row
            // lengths are 3, 2, 1.
            triCovar[i] = new double[nPar - i];
        }
    }

    /**
     * Fill the upper triangle of the matrix with the values of the lower
     */
    private void aFill() {
        // Only the lower triangle has been accumulated; the upper one must be copied across before
        // the full matrix goes to the SVD.
        for (int j = 1; j < this.nPar; j++) {
            for (int k = 0; k < j; k++) {
                a[k][j] = a[j][k];
            }
        }
        // Set so a second call to solve does not mirror again.
        isFilled = true;
        if (logger.isTraceEnabled()) {
            logger.trace("Normal equations matrix A:");
            for (int i = 0; i < this.nPar; i++) {
                logger.trace(Arrays.toString(a[i]));
            }
        }
    }

    /**
     * Apply solution to specified partial derivatives.
     * <p>
     * The solution is computed, if not allready done.
     *
     * @param pd partial derivatives
     * @return resulting observation value
     */
    public double applySolution(final double[] pd) {
        if (!isSolved) {
            solve();
        }
        // The solved parameter array x is used directly, so pd must have at least nPar elements.
        return HouseholderCommonLeastSquares.dotQuick(pd, x);
    }

    /**
     * Get covariance
     *
     * @return covariance
     */
    public double[][] getCovariance() {
        // Returns the internal array, which is only filled once solve has run; before that every
        // entry is zero.
        return triCovar;
    }

    /**
     * Get parameter errors. The sqrt of the covariance matrix diagonals.
     *
     * @return parameter errors array
     */
    public double[] getParamErrs() {
        if (!isSolved) {
            solve();
        }
        return e;
    }

    /**
     * One point access to parameter's values.
     * Idiom is to use:
     * <pre>
     *   x[0] = ls.getParams()[0]
     *   x[1] = ls.getParams()[1]
     * </pre>
     * The solution is computed, if not already done.
     *
     * @return internal reference to params
     */
    public double[] getParams() {
        if (!isSolved) {
            solve();
        }
        return x;
    }

    /**
     * Get parameters x and their errors e.
     *
     * @param x unknown parameters array
     * @param e estimated parameter errors array
     */
    public void getSolution(final double[] x, final double[] e) {
        // The solution is computed, if not already done, so this.x and this.e are set.
        if (!isSolved) {
            solve();
        }
        System.arraycopy(this.x, 0, x, 0, nPar);
        System.arraycopy(this.e, 0, e, 0, nPar);
    }

    /**
     * Inputs the partial derivatives and the observational value.
     * The shorthand version, assumining 1 to be the value of the error
     * (unweighted case)
     * @param pd partial derivatives to be input
     * @param obs observation value
     */
    public void inputObs(final double[] pd, final double obs) {
        inputObs(pd, obs, 1.0);
    }

    /**
     * Inputs the partial derivatives and the observational value. The weighted
     * contribution is accumulated into the lower triangle of the normal matrix
     * and into the right-hand side.
     *
     * @param pd partial derivatives to be input
     * @param obs observation value
     * @param err observation's error
     */
    public void inputObs(final double[] pd, final double obs, final double err) {
        // Weight is the inverse variance; err equal to 0 gives an infinite weight.
        final double w = 1. / (err * err);
        for (int j = 0; j < nPar; j++) {
            final double wt = pd[j] * w;
            for (int k = 0; k <= j; k++) {
                // Only k <= j is written, which keeps the lower triangle.
                a[j][k] += wt * pd[k];
            }
            b[j] += obs * wt;
        }
        isSolved = false;
        isFilled = false;
    }

    /**
     * Solve the normal system of equations by singular value decomposition.
     * Be sure to call this after all observations.
     */
    public void solve() {

        logger.trace("solving...");

        // Once solved, the solution is kept until a later inputObs call.
        if (isSolved) {
            return;
        }

        if (!isFilled) {
            aFill();
        }

        // The SVD sees the symmetric matrix only because aFill ran first.
        final SingularValueDecomposition svdOfA = new SingularValueDecomposition(MatrixUtils.createRealMatrix(a));
        final MySingularValueDecompositionSolver svdOfASolver = new MySingularValueDecompositionSolver(svdOfA, EPS);
        x = svdOfASolver.solve(MatrixUtils.createRealVector(b)).toArray();

        // Full covariance matrix; its upper triangle is stored in triCovar
        RealMatrix covar = svdOfASolver.getCovariance();

        e = new double[nPar];
        for (int i = 0; i < nPar; i++) {
            // Each error is the square root of the covariance diagonal.
            e[i] = Math.sqrt(covar.getEntry(i, i));
            for (int j = 0; j < nPar - i; j++) {
                // Only the upper triangle (columns i and above) is kept, in the shifted layout set
                // up in the constructor.
                triCovar[i][j] = covar.getEntry(i, i + j);
            }
        }

        isSolved = true;
    }
}
