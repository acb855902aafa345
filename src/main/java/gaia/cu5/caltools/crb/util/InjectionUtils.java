package gaia.cu5.caltools.crb.util;

import gaia.cu1.tools.satellite.sws.SwsInfo;
import gaia.cu5.caltools.util.SwsUtil;

/**
 * Utility class for calculations involving charge injection
 *
 */
public class InjectionUtils {

    /**
     * Magic value indicating no charge injection in current sample.
     */
    private static final short CI_OFFSET_MAGIC_VALUE = Short.MIN_VALUE;

    /**
     * Calculates the injection release response factor between two charge injection levels
     *
     * @param chargeInjectionLevel the charge injection level
     * @param nominalInjectionLevel the nominal injection level
     * @param releaseResponseGradient the gradient of the release response
     *
     * @return the injection release response factor
     */
    public static double calculateInjectionReleaseResponseFactor(double chargeInjectionLevel,
            double nominalInjectionLevel, double releaseResponseGradient) {
        // Non-positive injection, zero nominal level or zero gradient give a neutral factor of 1
        // instead of a division by zero or pow of a negative base.
        if ((chargeInjectionLevel <= 0) || (nominalInjectionLevel == 0) || (releaseResponseGradient == 0)) {
            return 1;
        }
        // Example: level 20, nominal 10, gradient 0.5 gives sqrt(2), about 1.414.
        return Math.pow(chargeInjectionLevel / nominalInjectionLevel, releaseResponseGradient);
    }

    /**
     * Returns the distToLastCiFolded value from the data header folded to between 1 and the injection period
     *
     * @param distToLastCi the distToLastCi value from the data header
     * @param injPeriod the injection period
     * @param tdiIndex the tdi index (offset from AC zero crossing)
     *
     * @return the tdi index between 1 and the injection period
     */
    public static short getDistToLastCiFolded(short distToLastCi, int injPeriod, int tdiIndex) {
        // The no-injection marker passes through unchanged so callers can still recognise it after
        // folding.
        if (distToLastCi == CI_OFFSET_MAGIC_VALUE) {
            return CI_OFFSET_MAGIC_VALUE;
        }
        // Folding example with injPeriod 100: distToLastCi -30 plus tdiIndex 10 gives -20, shifted
        // to 80; 250 gives 50; exactly 200 gives 0, returned as 100.
        int output = distToLastCi + tdiIndex;
        // Only one period is added, so sums at or below minus injPeriod stay non-positive and
        // Java's remainder then yields zero or a negative value.
        if (output <= 0) {
            output += injPeriod;
        }
        // The cast to short assumes injPeriod fits in a short; the result lies in 1..injPeriod
        // only for sums above minus injPeriod.
        short mod = (short) (output % injPeriod);
        if (mod == 0) {
            return (short) injPeriod;
        } else {
            return mod;
        }
    }

    /**
     * Returns true if the value of distToLastCi provided is valid
     *
     * @param distToLastCi the distToLastCi value from the data header
     *
     * @return true if valid (not equal to {@link #CI_OFFSET_MAGIC_VALUE})
     */
    public static boolean isValidDistToLactCi(short distToLastCi) {
        switch (distToLastCi) {
            case CI_OFFSET_MAGIC_VALUE:
                return false;
            default:
                return true;
        }

    }

    public static final double KTC_INJECTION_NOISE = 25.0;

    /**
     * Gets the injection noise (KTC formulation) for the injection levels for the given {@link SwsInfo}
     *
     * @param swsInfo the SWS information
     *
     * @return the injection noise
     */
    public static double getTypicalInjectionNoise(SwsInfo swsInfo) {
        // Noise scales as one over the square root of pixels binned per sample, e.g. 25 over
        // sqrt(4 by 1) gives 12.5.
        int pixelsPerSample = SwsUtil.getActualAcSampleSize(swsInfo) * swsInfo.getAlSampleSize();
        return KTC_INJECTION_NOISE / Math.sqrt(pixelsPerSample);
    }

    /**
     * Maps the distance from a charge injection event (how many lines there have been since the last charge injection
     * event) into the line number within the injection period.
     *
     * @param simpleDistCi the distance from the last charge injection event
     * @param ciPeriod the charge injection period (number of lines between charge injection events)
     * @param ciDuration the charge injection duration (number of lines for which charge is injected)
     *
     * @return the line number during the injection period
     */
    public static int getLineNumber(int simpleDistCi, int ciPeriod, int ciDuration) {
        // Example: period 100, duration 4, distance 98 gives 102, wrapped to 2; only one period is
        // subtracted, so distances beyond one period stay out of range.
        int lineNum = simpleDistCi + ciDuration;
        if (lineNum > ciPeriod) {
            lineNum -= ciPeriod;
        }
        return lineNum;
    }

}
