package gaia.cu5.caltools.ipd.algoimpl;

import gaia.cu1.tools.exception.GaiaException;
import gaia.cu5.caltools.ipd.algo.IPD;
import gaia.cu5.caltools.ipd.dm.IpdStatus;
import gaia.cu5.caltools.util.ArrayUtil;
import gaia.cu5.caltools.util.SwsUtil;

import java.util.Arrays;

/**
 * Class that provides functionality of an IPD algorithm that computes
 * the centroid of processed window
 */
public class CentreOfFluxIPDImpl extends IPD {

    private static final String VERSION = "1.0.0";
    private static final String NAME = "Centre-of-flux Image Parameter Determination";

    /**
     * @see gaia.cu5.caltools.ipd.algo.IPD#getAlgorithmName()
     */
    public String getAlgorithmName() {
        return NAME;
    }

    /**
     * @see gaia.cu5.caltools.ipd.algo.IPD#getAlgorithmVersion()
     */
    public String getAlgorithmVersion() {
        return VERSION;
    }

    @Override
    public void invoke() throws GaiaException {
        // Parameter layout written below: 1D is [AL, flux] plus local background when fitted; 2D
        // is [AL, AC, flux] plus local background when fitted. Errors are always NaN because this
        // estimator has no noise model.
        double estSrcCounts = 0.0;

        // Step 1: Estimate source counts
        for (int i = 0; i < ipdMask.length; i++) {
            double src = dataValues[i] - background[i];
            // The !(src > 0) form also skips NaN residuals, which a plain src <= 0 test would let
            // through.
            if (ipdMask[i] || !(src > 0)) {
                // masked - just skip it
            } else {
                estSrcCounts += src;
            }
        }

        // Only reached when no unmasked sample lies above the background. The lowest unmasked
        // sample then becomes a flat background, so at least one residual is zero and the rest are
        // non-negative.
        if (estSrcCounts <= 0.0) { // no usable background-subtracted data
            double minUnmaskedSample = Double.MAX_VALUE;
            for (int i = 0; i < dataValues.length; i++) {
                double dataValue = dataValues[i];
                if (!ipdMask[i] && dataValue < minUnmaskedSample) {
                    minUnmaskedSample = dataValue;
                }
            }
            // MAX_VALUE left unchanged means every sample is masked, so the original background is
            // kept.
            if (minUnmaskedSample != Double.MAX_VALUE) {
                background = ArrayUtil.fillArray(background.length, minUnmaskedSample);
            }
            // reset to default
            estSrcCounts = 0.0;

            // re-estimate source counts
            for (int i = 0; i < ipdMask.length; i++) {
                double src = dataValues[i] - background[i];
                if (ipdMask[i]) {
                    // masked - just skip it
                } else {
                    // Unlike the first pass, residuals are not clipped at zero here, because
                    // against the minimum sample they cannot be negative.
                    estSrcCounts += src;
                }
            }
        }

        int alSampleSize = swsInfo.getAlSampleSize();
        int acSampleSize = SwsUtil.getActualAcSampleSize(swsInfo);
        int winAlSize = swsInfo.getAlPixels();
        int winAcSize = SwsUtil.getActualAcPixels(swsInfo);
        // centre of window coordinates on the CCD (AL,AC units respectively)
        double winAlCentre = winAlSize / 2.d;
        double winAcCentre = winAcSize / 2.d;

        double alCentroid = 0.0d;
        double acCentroid = 0.0d;
        // Exact zero means the unmasked samples are all equal to the minimum, or all masked. The
        // centroid then stays at the window centre (0, 0) and flux falls back to the unmasked sum
        // over the whole window, masked samples included.
        if (Double.compare(estSrcCounts, 0.0d) == 0) {
            // take the sum over the whole window
            for (int i = 0; i < ipdMask.length; i++) {
                estSrcCounts += dataValues[i] - background[i];
            }
        } else {
            // Step 2: compute centroids
            for (int al = 0; al < swsInfo.getAlSamples(); al++) {
                for (int ac = 0; ac < swsInfo.getAcSamples(); ac++) {
                    // Samples are stored AL-major: e.g. with 3 AC samples, al=2, ac=1 gives index
                    // 7.
                    int sampleIndex = al * swsInfo.getAcSamples() + ac;

                    // pixel coords for the leftmost windowed sample:
                    // [(-winAlSize/2+alSampleSize/2), (-winAcSize/2+acSampleSize/2)]
                    // TODO Verify whether 0,0 should be the centre of the full AL,AC window?
                    // Since IPD knows nothing about SWS, all distance measurements are
                    // between 0th sample of the window and centroid's position.
                    // The 0,0 coordinates of the window centroid is at winAlSize/2,
                    // winAcSize/2.

                    double alPix = (al + 0.5) * alSampleSize - winAlCentre;
                    // Offsets are in pixels from the window centre, measured to the middle of each
                    // sample. For example, with AL sample size 2 and a 12-pixel window, al=0 gives
                    // 1 - 6 = -5.
                    double acPix = (ac + 0.5) * acSampleSize - winAcCentre;

                    if (ipdMask[sampleIndex]) { // ignore masked samples
                    } else {
                        double sample = dataValues[sampleIndex] - background[sampleIndex];
                        // Positive samples only, which matches the flux sum from the first pass
                        // that is used as the divisor.
                        if (!(sample > 0)) {
                            // ignore samples with negative or 0 flux after
                            // bkg subtraction
                        } else {
                            alCentroid += sample * alPix;
                            acCentroid += sample * acPix;
                        }
                    }
                }
            }
            // estSrcCounts is non-zero on this branch, so the division is defined. The result lies
            // within the window because weights and divisor use the same positive samples in the
            // normal case.
            alCentroid /= estSrcCounts;
            acCentroid /= estSrcCounts;
        }

        // Step 3: set initial parameters based on instance mode (1D, 2D)
        // and fitLocalBackground option

        if (is1D) {
            // model mode is 1D (PF)
            if (fitLocalBackground) {
                newParamEstimates = new double[3];

                newParamEstimates[0] = alCentroid;
                newParamEstimates[1] = estSrcCounts;
                newParamEstimates[2] = 0;

                newParamErrors = new double[3];

                newParamErrors[0] = Double.NaN;
                newParamErrors[1] = Double.NaN;
                newParamErrors[2] = Double.NaN;

            } else {
                // 1D mode and no local background to fit
                newParamEstimates = new double[2];

                newParamEstimates[0] = alCentroid;
                newParamEstimates[1] = estSrcCounts;

                newParamErrors = new double[2];

                newParamErrors[0] = Double.NaN;
                newParamErrors[1] = Double.NaN;
            }
        } else {
            // model mode is 2D (TDI)
            if (fitLocalBackground) {
                newParamEstimates = new double[4];

                newParamEstimates[0] = alCentroid;
                newParamEstimates[1] = acCentroid;
                newParamEstimates[2] = estSrcCounts;
                newParamEstimates[3] = 0;

                newParamErrors = new double[4];
                newParamErrors[0] = Double.NaN;
                newParamErrors[1] = Double.NaN;
                newParamErrors[2] = Double.NaN;
                newParamErrors[3] = Double.NaN;
            } else {
                // model mode is 2D and no local background is fit
                newParamEstimates = new double[3];

                newParamEstimates[0] = alCentroid;
                newParamEstimates[1] = acCentroid;
                newParamEstimates[2] = estSrcCounts;

                newParamErrors = new double[3];
                newParamErrors[0] = Double.NaN;
                newParamErrors[1] = Double.NaN;
                newParamErrors[2] = Double.NaN;
            }
        }

        logger.trace("Data values: " + Arrays.toString(dataValues));
        logger.trace("AL centroid: " + alCentroid + " AC centroid: " + acCentroid);
        logger.trace("Initial IPD results: " + Arrays.toString(newParamEstimates));

        // Status is always SUCCESS; this method never reports failure.
        ipdStatus = IpdStatus.SUCCESS;

    }

    /**
     * @see gaia.cu5.caltools.ipd.algo.IPD#reset()
     */
    public void reset() {
        absoluteTolerances = null;
        acBinning = Integer.MIN_VALUE;
        acSize = Integer.MIN_VALUE;
        alBinning = Integer.MIN_VALUE;
        alSize = Integer.MIN_VALUE;
        background = null;
        dataValues = null;
        fracError = Double.NaN;
        ipdChi2Proxy = Double.NaN;
        ipdDoF = Integer.MIN_VALUE;
        ipdMask = null;
        ipdStatus = IpdStatus.UNDEFINED;
        is1D = false;
        iterationCounter = 0;
        maxIter = Integer.MIN_VALUE;
        modelFirstDerivatives = null;
        modelValues = null;
        newParamErrors = null;
        newParamEstimates = null;
        nParam = Integer.MIN_VALUE;
        oldParamEstimates = null;
        readOutNoise = Double.NaN;
        swsInfo = null;
    }

}
