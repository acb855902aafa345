/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.tools.numeric.leastsquares;

public class HouseholderCommonLeastSquares implements java.io.Serializable {
    public static double dotQuick(double[] p0, double[] p1) {
        throw new UnsupportedOperationException("not yet");
    }
}
