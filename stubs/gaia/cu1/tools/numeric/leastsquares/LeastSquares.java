/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.tools.numeric.leastsquares;

public interface LeastSquares {
    void applySolution(double[] coef, double[] out);
    double getChi2();
    void getResidual(double[] coef, double[] out);
    double getSolution(double[] x, double[] e);
    double[][] getSqrtCov();
    double getStd();
    void init(int nPar, int blockSize);
    int inputObs(double[] coef, double obs);
    int inputObs(double[] coef, double obs, double err);
    void solve();
}
