/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.tools.numeric.leastsquares;

import gaia.cu1.mdb.cu1.basictypes.dm.HouseholderSolution;

public class HouseholderMergerImpl implements HouseholderMerger, java.io.Serializable {
    public int nPar;
    public HouseholderMergerImpl(int p0, int p1) {
        // TODO
    }
    public HouseholderMergerImpl(int p0, HouseholderSolution p1) {
        // TODO
    }
    private double chi2;
    private double[] parameterErrors;
    private double[] parameters;
    private double std;
    public void addSolutions(HouseholderSolution[] p0) {
        throw new UnsupportedOperationException("not yet");
    }
    public HouseholderSolution exportSolution() {
        throw new UnsupportedOperationException("not yet");
    }
    public double getChi2() {
        return chi2;
    }
    public double[] getParameterErrors() {
        return parameterErrors;
    }
    public double[] getParameters() {
        return parameters;
    }
    public double getStd() {
        return std;
    }
    public void solve() {
        throw new UnsupportedOperationException("not yet");
    }
}
