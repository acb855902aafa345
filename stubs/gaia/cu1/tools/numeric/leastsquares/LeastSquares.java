/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.tools.numeric.leastsquares;

public interface LeastSquares {
    void applySolution(double[] p0, double[] p1);
    double getChi2();
    void getResidual(double[] p0, double[] p1);
    double getSolution(double[] p0, double[] p1);
    double[][] getSqrtCov();
    double getStd();
    void init(int p0, int p1);
    int inputObs(double[] p0, double p1);
    int inputObs(double[] p0, double p1, double p2);
    void solve();
}
