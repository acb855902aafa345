/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.tools.numeric.stats;

import gaia.cu1.tools.numeric.algebra.GVectorNd;
import gaia.cu1.tools.numeric.mask.GMask;

public class Statistics implements java.io.Serializable {
    public static double getClippedMeanKSigma(GVectorNd p0, GMask p1, int p2) {
        throw new UnsupportedOperationException("not yet");
    }
    public static double getClippedMeanKSigma(GVectorNd p0, GMask p1, double p2) {
        throw new UnsupportedOperationException("not yet");
    }
    public static double getMAD(GVectorNd p0) {
        throw new UnsupportedOperationException("not yet");
    }
    public static double getMean(GVectorNd p0) {
        throw new UnsupportedOperationException("not yet");
    }
    public static double getRms(GVectorNd p0, GMask p1) {
        throw new UnsupportedOperationException("not yet");
    }
}
