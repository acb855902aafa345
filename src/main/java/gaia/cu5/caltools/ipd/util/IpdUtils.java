package gaia.cu5.caltools.ipd.util;

import gaia.cu1.mdb.cu3.id.dm.WindowSampleMask;
import gaia.cu1.tools.dmutils.id.AstroElementaryDmUtils;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu1.tools.util.props.PropertyLoader;
import gaia.cu5.caltools.ccd.dm.ObservationMasks;
import gaia.cu5.caltools.ipd.dm.IpdStatus;
import gaia.cu5.caltools.util.ArrayUtil;

import org.apache.commons.math4.legacy.analysis.UnivariateFunction;
import org.apache.commons.math4.legacy.analysis.solvers.BracketingNthOrderBrentSolver;
import org.apache.commons.math4.legacy.analysis.solvers.UnivariateSolver;

/**
 * This is an IPD utility class containing all the parameters used in the
 * mathematical models in one place.
 */
@SuppressWarnings("javadoc")
public class IpdUtils {

    private static final int    maxIter                 = 100;
    private static final double fracError               = 1e-3;                                 // fraction used to estimate the error in the derivative
    private static final double alCenConvThresh         = 1e-3;                                 // AL centre parameter convergence threshold (mas)
    private static final double acCenConvThresh         = 1e-2;                                 // AC centre parameter convergence threshold(mas)
    private static final double srcElecConvThresh       = 1.0;                                  // electrons convergence threshold
    private static final double locBkgConvThresh        = 1e-2;                                 // e-/sample
    private static final int    smUnmaskedTargetNumWc0  = PropertyLoader
            .getPropertyAsInt("gaia.cu5.caltools.ipd.util.IpdUtils.smUnmaskedTargetNumWc0");   // per strip SM unmasked target samples
    private static final int    smUnmaskedTargetNumWc1  = PropertyLoader
            .getPropertyAsInt("gaia.cu5.caltools.ipd.util.IpdUtils.smUnmaskedTargetNumWc1");   // per strip SM unmasked target samples


    /**
     * Plain mean; the caller supplies a non-empty array, since the sum is divided by the length.
     */
    public static double computeMeanBackground(double[] bkgValues) {
        return ArrayUtil.totalArray(bkgValues) / bkgValues.length;
    }


    public static double computeMeanBackgroundError(double[] bkgErrors) {
        return ArrayUtil.totalArray(bkgErrors) / bkgErrors.length;
    }


    /**
     * Mean background less the mean of the cosmic-ray backgrounds, e.g. meanBkg 10 and crBkgs {2,
     * 4} give 10 - 3 = 7.
     */
    public static double getSkyBackground(double meanBkg, double[] crBkgs) {
        return meanBkg - ArrayUtil.totalArray(crBkgs) / crBkgs.length;
    }


    /**
     * Get the local sky background measurement error. This is the background
     * offset uncertainty that would result in the sum squared of background
     * residuals.
     * 
     * @param meanBkgError
     *            mean of the sample background measurement errors
     *            (electrons/sample)
     * @param crBkgErrors
     *            cosmic ray background error values
     * 
     * @return the local background noise (electrons/sample)
     */
    public static double getSkyBackgroundError(double meanBkgError, double[] crBkgErrors) {
        // Finds x >= 0 with sum of sqrt(x^2 + e_i^2) = meanBkgError * n. For example, errors {3,
        // 3} and a mean error of 5 give 2 * sqrt(x^2 + 9) = 10, so x = 4. A root in [0, MAX_VALUE]
        // exists only when the sum of |e_i| is at most meanBkgError * n; otherwise the bracketing
        // solver throws.
        int numSamples = crBkgErrors.length;
        UnivariateFunction f = new MeanBkgErrFunction(crBkgErrors, meanBkgError, numSamples);
        double relativeAccuracy = 1.0e-12;
        double absoluteAccuracy = 1.0e-8;
        int maxOrder = 5;
        UnivariateSolver solver = new BracketingNthOrderBrentSolver(relativeAccuracy, absoluteAccuracy, maxOrder);
        // Up to 100000 evaluations, start 1.0. At MAX_VALUE, x * x overflows to Infinity, so the
        // upper end stays positive and the bracket holds.
        return solver.solve(100000, f, 0, Double.MAX_VALUE, 1.0);
    }


    /**
     * Tolerance order follows the 1D parameter order: AL centre, source electrons, then local
     * background when it is fitted.
     */
    public static double[] getOneDAbsTolAl(boolean fitLocalBackground) {
        return fitLocalBackground ? new double[] { alCenConvThresh, srcElecConvThresh, locBkgConvThresh }
                : new double[] { alCenConvThresh, srcElecConvThresh };
    }


    /**
     * Tolerance order follows the 2D parameter order: AL centre, AC centre, source electrons, then
     * background.
     */
    public static double[] getTwoDAbsTol(boolean fitLocalBackground) {
        return fitLocalBackground ? new double[] { alCenConvThresh, acCenConvThresh, srcElecConvThresh, locBkgConvThresh }
                : new double[] { alCenConvThresh, acCenConvThresh, srcElecConvThresh };
    }


    public static double[] getAbsoluteTolerances(CCD_STRIP ccdStrip, boolean isTwoD, boolean fitLocalBackground) {
        double[] absTols;
        if (isTwoD) {
            // A fresh array is built on every call, so the SM overrides below never alter the
            // shared thresholds.
            absTols = getTwoDAbsTol(fitLocalBackground);
        } else {
            absTols = getOneDAbsTolAl(fitLocalBackground);
        }
        if (ccdStrip.isSm()) {
            // These overrides follow the parameter layout: AL centre, AC centre (2D only), electrons, background.
            int idx = 0;
            absTols[idx++] = 10 * alCenConvThresh;
            if (isTwoD) {
                absTols[idx++] = 0.5;
            }
            absTols[idx++] = 50 * srcElecConvThresh;
            if (fitLocalBackground) {
                absTols[idx] = 10.0;
            }
        }
        return absTols;
    }


    public static int getMaxIter() {
        return maxIter;
    }


    public static double getFracError() {
        return fracError;
    }


    /**
     * Several IPD statuses collapse to one result, e.g. all three no-data statuses become
     * NOT_ENOUGH_SAMPLES.
     */
    public static AstroElementaryDmUtils.IpdResult mapIpdStatus(IpdStatus ipdStatus) {
        switch (ipdStatus) {
        case UNDEFINED:
            return AstroElementaryDmUtils.IpdResult.PENDING;
        case DEFAULT:
            return AstroElementaryDmUtils.IpdResult.PENDING;
        case NOT_ATTEMPTED:
            return AstroElementaryDmUtils.IpdResult.NOT_ENOUGH_SAMPLES;
        case INSUFFICIENT_DATA:
            return AstroElementaryDmUtils.IpdResult.NOT_ENOUGH_SAMPLES;
        case EMPTY_WINDOW:
            return AstroElementaryDmUtils.IpdResult.NOT_ENOUGH_SAMPLES;
        case NEGATIVE_INITIAL_FLUX:
            return AstroElementaryDmUtils.IpdResult.ILLEGAL_AMPLITUDE;
        case NEGATIVE_FLUX:
            return AstroElementaryDmUtils.IpdResult.ILLEGAL_AMPLITUDE;
        case INVALID_AL_POS:
            return AstroElementaryDmUtils.IpdResult.ILLEGAL_COORDINATE;
        case INVALID_AC_POS:
            return AstroElementaryDmUtils.IpdResult.ILLEGAL_COORDINATE;
        case INVALID_PSF:
            return AstroElementaryDmUtils.IpdResult.NO_LSF_AVAIL;
        case INVALID_BKG:
            return AstroElementaryDmUtils.IpdResult.ILLEGAL_AMPLITUDE;
        case MAX_ITER_REACHED:
            return AstroElementaryDmUtils.IpdResult.MAX_ITERATION_EXCEEDED;
        case INVALID_CHI2:
            return AstroElementaryDmUtils.IpdResult.CRASHED;
        case SUCCESS:
            return AstroElementaryDmUtils.IpdResult.SUCCESS;
        case DIVERGENT:
            return AstroElementaryDmUtils.IpdResult.FAILED_ITERATION;
        case NOT_POSITIVE_DEFINITE:
            return AstroElementaryDmUtils.IpdResult.CRASHED;
        default:
            break;
        }
        // Reached only for a status not listed above, so the caller gets null.
        return null;
    }


    /**
     * Update the sample mask to just the central 4 or 8 AL (depending on window class).
     *
     * @param mask
     *            the sample mask to update, cannot be {@code null}
     * @param winClass
     *            window class, 0 or 1
     */
    public static void updateSMMaskForSubWindow(WindowSampleMask[] mask, byte winClass) {
        // Window size is 40 AL x 6 AC for class 0 and 20 x 3 otherwise. A sample index is alIdx *
        // acSamples + acIdx, so in class 0 sample 100 has alIdx 16 and is kept.
        int alSamples = (winClass == 0) ? 40 : 20;
        int acSamples = (winClass == 0) ? 6 : 3;

        int alMid = alSamples / 2; // 20 (wc0), 10 (wc1)
        int alSubWinSize = (winClass == 0) ? 8 : 4;
        int alSubWinStart = alMid - (alSubWinSize / 2); // wc0: 16, wc1: 8
        int alSubWinEnd = alMid + (alSubWinSize / 2) - 1; // wc0: 23, wc1: 11

        for (int sampleIdx = 0; sampleIdx < mask.length; sampleIdx++) {
            int alIdx = sampleIdx / acSamples; // mask = AL,AC in column major (AC,AL) order

            // mask samples outside of adaptive window
            if (alIdx < alSubWinStart || alIdx > alSubWinEnd) {
                // Only marks samples outside as DISCARD; samples inside keep whatever mask value
                // they already had.
                mask[sampleIdx] = WindowSampleMask.DISCARD;
            }
        }
    }


    /**
     * Grows a centred AL sub-window from minAlSize until it holds at least unmaskedTargetNum VALID
     * samples. Samples outside it are then discarded in the summary mask in place, and {size,
     * start} is returned.
     */
    public static int[] applyDynamicSMSubWindow(ObservationMasks obsMasks, byte winClass, int unmaskedTargetNum, int minAlSize) {

        int alSamples = (winClass == 0) ? 40 : 20;
        int acSamples = (winClass == 0) ? 6 : 3;

        int alSubWinSize = minAlSize;
        int alSubWinStart = Integer.MIN_VALUE;

        WindowSampleMask[] summaryMask = obsMasks.getSummaryMask();

        for (alSubWinSize = minAlSize; alSubWinSize <= alSamples; alSubWinSize++) {
            // Rounds up so an odd remainder shifts the window later, e.g. class 0 with size 9
            // gives ceil(31 / 2) = 16, covering AL 16 to 24.
            alSubWinStart = (int) Math.ceil((alSamples - alSubWinSize) / 2.0);

            int minIdx = alSubWinStart * acSamples;
            int maxIdx = (alSubWinStart + alSubWinSize) * acSamples - 1;

            // check how many unmasked samples are available
            int numUnmaskedSubWinSamples = 0;
            for (int sampleIdx = minIdx; sampleIdx <= maxIdx; sampleIdx++) {
                // Only VALID counts; any other mask value does not help reach the target.
                if (summaryMask[sampleIdx] == WindowSampleMask.VALID) {
                    numUnmaskedSubWinSamples++;
                }
            }

            // break if we have enough samples
            if (numUnmaskedSubWinSamples >= unmaskedTargetNum) {
                break;
            }
        }
        // if not enough samples were found, use the full window
        if (alSubWinSize > alSamples) {
            alSubWinSize = alSamples;
        }
        int alSubWinEnd = alSubWinStart + alSubWinSize - 1;

        // mask all samples outside of sub window
        for (int alIdx = 0; alIdx < alSamples; alIdx++) {
            if (alIdx < alSubWinStart || alIdx > alSubWinEnd) {
                for (int acIdx = 0; acIdx < acSamples; acIdx++) {
                    summaryMask[alIdx * acSamples + acIdx] = WindowSampleMask.DISCARD;
                }
            }
        }
        return new int[] { alSubWinSize, alSubWinStart };
    }


    /**
     * Any class other than 0 uses the class 1 target.
     */
    public static int getSMUnmaskedTargetNum(byte winClass) {
        if (winClass == 0) {
            return smUnmaskedTargetNumWc0;
        } else {
            return smUnmaskedTargetNumWc1;
        }
    }


    /**
     * A true mask entry excludes the sample. Kept values stay in their original order, and the
     * mask must be at least as long as the array.
     */
    public static double[] prepareUnmaskedArray(double[] array, boolean[] ipdMask) {
        // first figure out how many unmasked samples there are
        int unmaskedSamplesCount = 0;
        for (int i = 0; i < array.length; i++) {
            if (!ipdMask[i]) {
                unmaskedSamplesCount++;
            }
        }
        // second extract the unmasked elements
        double[] ipdArray = new double[unmaskedSamplesCount];
        int pos = 0;
        for (int i = 0; i < array.length; i++) {
            if (!ipdMask[i]) {
                ipdArray[pos] = array[i];
                pos++;
            }
        }
        return ipdArray;
    }


    /**
     * The same mask is applied to every row, so each row must line up with it.
     */
    public static double[][] prepareUnmaskedArray(double[][] array, boolean[] ipdMask) {
        // extract the unmasked elements for each dimension
        double[][] ipdArray = new double[array.length][];
        for (int i = 0; i < ipdArray.length; i++) {
            ipdArray[i] = prepareUnmaskedArray(array[i], ipdMask);
        }
        return ipdArray;
    }
}
