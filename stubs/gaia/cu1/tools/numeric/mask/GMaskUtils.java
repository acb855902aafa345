/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.tools.numeric.mask;

import gaia.cu1.tools.numeric.algebra.GVectorNd;

public class GMaskUtils implements java.io.Serializable {
    public static GMask combineMasksAND(GMask[] p0) {
        throw new UnsupportedOperationException("not yet");
    }
    public static GMask maskFromLowPass(GVectorNd p0, double p1) {
        throw new UnsupportedOperationException("not yet");
    }
    public static void maskFromLowPass(GVectorNd p0, GMask p1, double p2) {
        throw new UnsupportedOperationException("not yet");
    }
}
