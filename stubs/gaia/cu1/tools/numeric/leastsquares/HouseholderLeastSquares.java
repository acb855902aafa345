/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.tools.numeric.leastsquares;

import gaia.cu1.mdb.cu1.basictypes.dm.HouseholderSolution;
import gaia.cu1.mdb.cu1.basictypes.dmimpl.HouseholderSolutionImpl;

/**
 * Weighted linear least squares by Householder transformations. Observations (a row of
 * coefficients, a value and its error) are weighted by 1/error and folded, in blocks, into an
 * upper-triangular R and the transformed right-hand side z, so memory does not grow with the
 * number of observations; the squared residuals that leave the problem are summed.
 * The parameters solve R x = z; the square root of the covariance is R^-1 (cov = R^-1 R^-T,
 * unscaled), chi2 is the weighted sum of squared residuals, std = sqrt(chi2 / (nObs - nPar)) and
 * the parameter errors are std * sqrt(diag(cov)).
 * The exported solution holds R packed by columns (column j holds rows 0..j), z, the squared
 * residual and the counts, and can be merged with others by {@link HouseholderMergerImpl}.
 */
public class HouseholderLeastSquares implements java.io.Serializable {
    private static final long serialVersionUID = 1L;

    /** Rows collected before they are folded into R. */
    private static final int BLOCK = 64;

    /** A pivot this small against its column's norm marks the parameter as undetermined. */
    private static final double RANK_TOL = 1e-12;

    protected final int nPar;

    /** R (nPar x nPar, upper triangle) with z as its last column. */
    private final double[][] r;
    private final double[][] block;
    private int nBlock;
    /** Squared norms of the weighted coefficient columns, for the rank test. */
    private final double[] colNormSq;
    private double sqResidual;
    private int numObs;
    private int nRejected;

    private boolean solved;
    private double[] params;
    private double[] errors;
    private double[][] rInv;
    private double chi2;
    private double std;

    /**
     * @param nObsMax expected number of observations (not a limit: observations are folded in
     *            as they come)
     * @param nPar number of parameters
     */
    public HouseholderLeastSquares(int nObsMax, int nPar) {
        if (nPar < 1) {
            throw new IllegalArgumentException("Number of parameters must be positive: " + nPar);
        }
        this.nPar = nPar;
        r = new double[nPar][nPar + 1];
        block = new double[BLOCK][nPar + 1];
        colNormSq = new double[nPar];
    }

    /** Observation of unit error. */
    public void inputObs(double[] coef, double obs) {
        inputObs(coef, obs, 1.);
    }

    /**
     * Observation coef . x = obs with error err. An observation with a non-finite weighted value
     * (e.g. zero, NaN or infinite error) is rejected and counted as such.
     */
    public void inputObs(double[] coef, double obs, double err) {
        double w = 1. / err;
        boolean finite = Double.isFinite(w) && Double.isFinite(obs * w);
        for (int j = 0; j < nPar && finite; j++) {
            finite = Double.isFinite(coef[j] * w);
        }
        if (!finite) {
            nRejected++;
            return;
        }
        double[] row = new double[nPar + 1];
        for (int j = 0; j < nPar; j++) {
            row[j] = coef[j] * w;
        }
        row[nPar] = obs * w;
        addRow(row);
        numObs++;
    }

    /** Adds a weighted row (coefficients, then value) without counting it as an observation. */
    protected void addRow(double[] row) {
        System.arraycopy(row, 0, block[nBlock], 0, nPar + 1);
        for (int j = 0; j < nPar; j++) {
            colNormSq[j] += row[j] * row[j];
        }
        nBlock++;
        solved = false;
        if (nBlock == BLOCK) {
            fold();
        }
    }

    /** Adds the counts and squared residual of observations already reduced elsewhere. */
    protected void addReduced(double sqRes, int nObs, int nRej) {
        sqResidual += sqRes;
        numObs += nObs;
        nRejected += nRej;
        solved = false;
    }

    /** Folds the pending rows into R by Householder reflections. */
    private void fold() {
        for (int j = 0; j < nPar; j++) {
            double s2 = 0.;
            for (int m = 0; m < nBlock; m++) {
                s2 += block[m][j] * block[m][j];
            }
            if (s2 == 0.) {
                continue;
            }
            double rjj = r[j][j];
            double s = Math.sqrt(rjj * rjj + s2);
            double alpha = rjj > 0 ? -s : s;
            double v0 = rjj - alpha;
            double denom = alpha * v0;
            for (int c = j + 1; c <= nPar; c++) {
                double dot = v0 * r[j][c];
                for (int m = 0; m < nBlock; m++) {
                    dot += block[m][j] * block[m][c];
                }
                double f = dot / denom;
                r[j][c] += f * v0;
                for (int m = 0; m < nBlock; m++) {
                    block[m][c] += f * block[m][j];
                }
            }
            r[j][j] = alpha;
            for (int m = 0; m < nBlock; m++) {
                block[m][j] = 0.;
            }
        }
        for (int m = 0; m < nBlock; m++) {
            sqResidual += block[m][nPar] * block[m][nPar];
        }
        nBlock = 0;
    }

    /** Solves for the parameters, their errors and the covariance root. */
    public void solve() {
        fold();
        boolean[] free = new boolean[nPar];
        for (int i = 0; i < nPar; i++) {
            free[i] = r[i][i] == 0. || Math.abs(r[i][i]) <= RANK_TOL * Math.sqrt(colNormSq[i]);
        }
        params = new double[nPar];
        chi2 = sqResidual;
        for (int i = nPar - 1; i >= 0; i--) {
            double sum = r[i][nPar];
            for (int c = i + 1; c < nPar; c++) {
                sum -= r[i][c] * params[c];
            }
            if (free[i]) {
                // the equation of an undetermined parameter is left unsatisfied: x_i = 0
                chi2 += sum * sum;
            } else {
                params[i] = sum / r[i][i];
            }
        }
        rInv = new double[nPar][nPar];
        for (int c = 0; c < nPar; c++) {
            if (free[c]) {
                continue;
            }
            rInv[c][c] = 1. / r[c][c];
            for (int i = c - 1; i >= 0; i--) {
                if (free[i]) {
                    continue;
                }
                double sum = 0.;
                for (int k = i + 1; k <= c; k++) {
                    sum += r[i][k] * rInv[k][c];
                }
                rInv[i][c] = -sum / r[i][i];
            }
        }
        int dof = numObs - nPar;
        std = dof > 0 ? Math.sqrt(chi2 / dof) : Double.NaN;
        errors = new double[nPar];
        for (int i = 0; i < nPar; i++) {
            double var = 0.;
            for (int c = i; c < nPar; c++) {
                var += rInv[i][c] * rInv[i][c];
            }
            errors[i] = free[i] ? Double.NaN : std * Math.sqrt(var);
        }
        solved = true;
    }

    private void ensureSolved() {
        if (!solved) {
            solve();
        }
    }

    /** Value of the fitted model for the given coefficients. */
    public double applySolution(double[] coef) {
        ensureSolved();
        return HouseholderCommonLeastSquares.dotQuick(params, coef);
    }

    /** Writes the fitted model value and its error (std-scaled) for the coefficients into out[0..1]. */
    public void applySolution(double[] coef, double[] out) {
        ensureSolved();
        out[0] = HouseholderCommonLeastSquares.dotQuick(params, coef);
        double var = 0.;
        for (int c = 0; c < nPar; c++) {
            double e = 0.;
            for (int i = 0; i <= c; i++) {
                e += coef[i] * rInv[i][c];
            }
            var += e * e;
        }
        out[1] = std * Math.sqrt(var);
    }

    /** The reduced problem, to be merged later with other solutions. */
    public HouseholderSolution exportSolution() {
        fold();
        double[] lhs = new double[nPar * (nPar + 1) / 2];
        double[] rhs = new double[nPar];
        int k = 0;
        for (int c = 0; c < nPar; c++) {
            for (int i = 0; i <= c; i++) {
                lhs[k++] = r[i][c];
            }
            rhs[c] = r[c][nPar];
        }
        HouseholderSolution sol = new HouseholderSolutionImpl();
        sol.setLhsInfoArray(lhs);
        sol.setRhsInfoArray(rhs);
        sol.setSqResidual(sqResidual);
        sol.setNObs(numObs);
        sol.setNPar(nPar);
        sol.setNRejected(nRejected);
        return sol;
    }

    /** Weighted sum of squared residuals. */
    public double getChi2() {
        ensureSolved();
        return chi2;
    }

    public int getNumObs() {
        return numObs;
    }

    public int getNumOfDegOfFreedom() {
        return numObs - nPar;
    }

    /** Copies the parameters and their errors into x and e; returns std. */
    public double getSolution(double[] x, double[] e) {
        ensureSolved();
        System.arraycopy(params, 0, x, 0, nPar);
        System.arraycopy(errors, 0, e, 0, nPar);
        return std;
    }

    /** R^-1 packed by rows: row i holds its elements from column i on (cov = T T^T). */
    public double[][] getSqrtCov() {
        ensureSolved();
        double[][] packed = new double[nPar][];
        for (int i = 0; i < nPar; i++) {
            packed[i] = new double[nPar - i];
            System.arraycopy(rInv[i], i, packed[i], 0, nPar - i);
        }
        return packed;
    }

    /** sqrt(chi2 / (nObs - nPar)); NaN without degrees of freedom. */
    public double getStd() {
        ensureSolved();
        return std;
    }

    /** Parameters (a copy). */
    protected double[] parameters() {
        ensureSolved();
        return params.clone();
    }

    /** Parameter errors (a copy). */
    protected double[] parameterErrors() {
        ensureSolved();
        return errors.clone();
    }
}
