/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.tools.numeric.leastsquares;

import gaia.cu1.mdb.cu1.basictypes.dm.HouseholderSolution;

public class HouseholderLeastSquares implements java.io.Serializable {
    public HouseholderLeastSquares(int p0, int p1) {
        // TODO
    }
    private double chi2;
    private int numObs;
    private int numOfDegOfFreedom;
    private double[][] sqrtCov;
    private double std;
    public double applySolution(double[] p0) {
        throw new UnsupportedOperationException("not yet");
    }
    public void applySolution(double[] p0, double[] p1) {
        throw new UnsupportedOperationException("not yet");
    }
    public HouseholderSolution exportSolution() {
        throw new UnsupportedOperationException("not yet");
    }
    public double getChi2() {
        return chi2;
    }
    public int getNumObs() {
        return numObs;
    }
    public int getNumOfDegOfFreedom() {
        return numOfDegOfFreedom;
    }
    public double getSolution(double[] p0, double[] p1) {
        throw new UnsupportedOperationException("not yet");
    }
    public double[][] getSqrtCov() {
        return sqrtCov;
    }
    public double getStd() {
        return std;
    }
    public void inputObs(double[] p0, double p1) {
        throw new UnsupportedOperationException("not yet");
    }
    public void inputObs(double[] p0, double p1, double p2) {
        throw new UnsupportedOperationException("not yet");
    }
    public void solve() {
        throw new UnsupportedOperationException("not yet");
    }
}
