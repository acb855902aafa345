/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.tools.numeric.interpolation;

public class SplineGenerator implements java.io.Serializable {
    public SplineGenerator(double[] p0, int p1) {
        // TODO
    }
    private double[] xKnots;
    public double[] getSplineCoef(double p0, int p1) {
        throw new UnsupportedOperationException("not yet");
    }
    public double[] getXKnots() {
        return xKnots;
    }
}
