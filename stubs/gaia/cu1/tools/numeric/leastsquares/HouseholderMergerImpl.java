/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.tools.numeric.leastsquares;

import gaia.cu1.mdb.cu1.basictypes.dm.HouseholderSolution;

/**
 * Merges exported Householder solutions: the rows of each solution's R (with its z) are folded
 * into one problem and the squared residuals and counts are added, which gives the solution of
 * all the observations behind them together.
 */
public class HouseholderMergerImpl extends HouseholderLeastSquares implements HouseholderMerger {
    private static final long serialVersionUID = 1L;

    public HouseholderMergerImpl(int nObsMax, int nPar) {
        super(nObsMax, nPar);
    }

    /** A merger of the given solution's size, holding that solution. */
    public HouseholderMergerImpl(int nObsMax, HouseholderSolution sol) {
        super(nObsMax, sol.getNPar());
        addSolutions(new HouseholderSolution[] { sol });
    }

    public void addSolutions(HouseholderSolution[] sols) {
        for (HouseholderSolution sol : sols) {
            if (sol.getNPar() != nPar) {
                throw new IllegalArgumentException("Solution with " + sol.getNPar()
                        + " parameters cannot be merged into one of " + nPar);
            }
            double[] lhs = sol.getLhsInfoArray();
            double[] rhs = sol.getRhsInfoArray();
            if (lhs != null && rhs != null) {
                for (int i = 0; i < nPar; i++) {
                    double[] row = new double[nPar + 1];
                    for (int c = i; c < nPar; c++) {
                        row[c] = lhs[c * (c + 1) / 2 + i];
                    }
                    row[nPar] = rhs[i];
                    addRow(row);
                }
            }
            addReduced(sol.getSqResidual(), sol.getNObs(), sol.getNRejected());
        }
    }

    public double[] getParameterErrors() {
        return parameterErrors();
    }

    public double[] getParameters() {
        return parameters();
    }
}
