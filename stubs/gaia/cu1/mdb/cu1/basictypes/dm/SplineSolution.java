/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.mdb.cu1.basictypes.dm;

import gaia.cu1.tools.dm.GaiaRoot;

/**
 * A fitted spline: its knots, order, basis coefficients, the square root of their covariance (packed upper
 * triangle, row i holding nPar - i entries, cov = T T^t), the fit's std (scale of that covariance) and the abscissa
 * range it was fitted on.
 */
public interface SplineSolution extends GaiaRoot {
    double[] getKnots();
    int getSplineOrder();
    double[] getCoefficients();
    double[][] getSqrtCov();
    double getStd();
    double getXMin();
    double getXMax();
    void setKnots(double[] knots);
    void setSplineOrder(int order);
    void setCoefficients(double[] coefficients);
    void setSqrtCov(double[][] sqrtCov);
    void setStd(double std);
    void setXMin(double xMin);
    void setXMax(double xMax);
}
