/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.tools.numeric.stats;

import gaia.cu1.tools.numeric.algebra.GVectorNd;
import gaia.cu1.tools.numeric.mask.GMask;

import java.util.Arrays;

import org.apache.commons.math4.legacy.stat.StatUtils;

/** Statistics of a vector, optionally over the elements a mask leaves valid. */
public class Statistics implements java.io.Serializable {
    private static final long serialVersionUID = 1L;

    /** See {@link #getClippedMeanKSigma(GVectorNd, GMask, double)}. */
    public static double getClippedMeanKSigma(GVectorNd v, GMask mask, int k) {
        return getClippedMeanKSigma(v, mask, (double) k);
    }

    /**
     * One k-sigma clipping pass: the mean and standard deviation of the valid elements are
     * computed, the elements further than k standard deviations from that mean are masked in the
     * given mask, and the mean of the elements still valid is returned (NaN if none is).
     */
    public static double getClippedMeanKSigma(GVectorNd v, GMask mask, double k) {
        double[] valid = validValues(v, mask);
        if (valid.length == 0) {
            return Double.NaN;
        }
        double mean = StatUtils.mean(valid);
        double limit = k * Math.sqrt(StatUtils.variance(valid, mean));
        for (int i = 0; i < v.dimensionality(); i++) {
            if (!mask.isMasked(i) && Math.abs(v.get(i) - mean) > limit) {
                mask.maskElement(i);
            }
        }
        valid = validValues(v, mask);
        return valid.length == 0 ? Double.NaN : StatUtils.mean(valid);
    }

    /** Median absolute deviation from the median. */
    public static double getMAD(GVectorNd v) {
        double[] x = v.toArray();
        double median = median(x);
        for (int i = 0; i < x.length; i++) {
            x[i] = Math.abs(x[i] - median);
        }
        return median(x);
    }

    public static double getMean(GVectorNd v) {
        return v.dimensionality() == 0 ? Double.NaN : StatUtils.mean(v.toArray());
    }

    /** Root mean square of the valid elements (about zero). */
    public static double getRms(GVectorNd v, GMask mask) {
        double[] valid = validValues(v, mask);
        return valid.length == 0 ? Double.NaN : Math.sqrt(StatUtils.sumSq(valid) / valid.length);
    }

    private static double[] validValues(GVectorNd v, GMask mask) {
        int[] ids = mask.getValidElementsIds();
        double[] valid = new double[ids.length];
        for (int i = 0; i < ids.length; i++) {
            valid[i] = v.get(ids[i]);
        }
        return valid;
    }

    /** Median; the mean of the two middle values for an even count, NaN for none. */
    private static double median(double[] x) {
        if (x.length == 0) {
            return Double.NaN;
        }
        double[] s = x.clone();
        Arrays.sort(s);
        int m = s.length / 2;
        return s.length % 2 == 1 ? s[m] : 0.5 * (s[m - 1] + s[m]);
    }
}
