/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.tools.numeric.mask;

import gaia.cu1.tools.numeric.algebra.GVectorNd;

public class GMaskUtils implements java.io.Serializable {
    private static final long serialVersionUID = 1L;

    /** A mask valid only where every given mask is valid. */
    public static GMask combineMasksAND(GMask[] masks) {
        GMask result = new GMaskImpl(masks[0].dimensionality());
        for (GMask m : masks) {
            if (m.dimensionality() != result.dimensionality()) {
                throw new IllegalArgumentException("Masks of different sizes");
            }
            for (int i = 0; i < m.dimensionality(); i++) {
                if (m.isMasked(i)) {
                    result.maskElement(i);
                }
            }
        }
        return result;
    }

    /** A new mask that masks the elements whose value exceeds the threshold. */
    public static GMask maskFromLowPass(GVectorNd v, double threshold) {
        GMask mask = new GMaskImpl(v.dimensionality());
        maskFromLowPass(v, mask, threshold);
        return mask;
    }

    /** Masks, in the given mask, the elements whose value exceeds the threshold. */
    public static void maskFromLowPass(GVectorNd v, GMask mask, double threshold) {
        for (int i = 0; i < v.dimensionality(); i++) {
            if (v.get(i) > threshold) {
                mask.maskElement(i);
            }
        }
    }
}
