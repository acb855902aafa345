/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.tools.numeric.interpolation;

import gaia.cu1.mdb.cu1.basictypes.dm.SplineSolution;
import gaia.cu1.tools.exception.GaiaInvalidDataException;
import gaia.cu1.tools.numeric.algebra.GVectorNd;
import gaia.cu1.tools.numeric.leastsquares.HouseholderLeastSquares;

public class HouseholderSpline implements java.io.Serializable {
    protected HouseholderLeastSquares ls = null;
    protected SplineGenerator spline = null;
    public HouseholderSpline(int p0, double[] p1, int p2) {
        // TODO
    }
    public HouseholderSpline(SplineSolution p0) {
        // TODO
    }
    public void enableExtrapolation() {
        throw new UnsupportedOperationException("not yet");
    }
    public void extractSolution() {
        throw new UnsupportedOperationException("not yet");
    }
    public double getValue(double p0) throws GaiaInvalidDataException {
        throw new UnsupportedOperationException("not yet");
    }
    public double[] getValueWithError(double p0) {
        throw new UnsupportedOperationException("not yet");
    }
    public void setSample(GVectorNd p0, GVectorNd p1) {
        throw new UnsupportedOperationException("not yet");
    }
}
