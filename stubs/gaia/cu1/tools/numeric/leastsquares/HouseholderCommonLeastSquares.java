/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.tools.numeric.leastsquares;

public class HouseholderCommonLeastSquares implements java.io.Serializable {
    private static final long serialVersionUID = 1L;

    /** Dot product over the length of the first array. */
    public static double dotQuick(double[] a, double[] b) {
        double sum = 0.;
        for (int i = 0; i < a.length; i++) {
            sum += a[i] * b[i];
        }
        return sum;
    }
}
