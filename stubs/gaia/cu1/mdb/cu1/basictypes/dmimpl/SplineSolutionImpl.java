/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.mdb.cu1.basictypes.dmimpl;

import gaia.cu1.mdb.cu1.basictypes.dm.SplineSolution;
import gaia.cu1.tools.dmimpl.GaiaRootImpl;

public class SplineSolutionImpl extends GaiaRootImpl implements SplineSolution {
    private static final long serialVersionUID = 1L;
    private double[] knots;
    private int splineOrder;
    private double[] coefficients;
    private double[][] sqrtCov;
    private double std;
    private double xMin;
    private double xMax;
    public double[] getKnots() {
        return knots;
    }
    public void setKnots(double[] knots) {
        this.knots = knots;
    }
    public int getSplineOrder() {
        return splineOrder;
    }
    public void setSplineOrder(int splineOrder) {
        this.splineOrder = splineOrder;
    }
    public double[] getCoefficients() {
        return coefficients;
    }
    public void setCoefficients(double[] coefficients) {
        this.coefficients = coefficients;
    }
    public double[][] getSqrtCov() {
        return sqrtCov;
    }
    public void setSqrtCov(double[][] sqrtCov) {
        this.sqrtCov = sqrtCov;
    }
    public double getStd() {
        return std;
    }
    public void setStd(double std) {
        this.std = std;
    }
    public double getXMin() {
        return xMin;
    }
    public void setXMin(double xMin) {
        this.xMin = xMin;
    }
    public double getXMax() {
        return xMax;
    }
    public void setXMax(double xMax) {
        this.xMax = xMax;
    }
}
