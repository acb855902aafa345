/*
 * Gives a starting location and flux from the brightest unmasked sample, with no fitting. For SM
 * windows the background is first replaced by the median and faint samples are added to the mask.
 * The unmasked background-subtracted samples are then summed as the flux; if the sum is not
 * positive, the background is raised to the lowest unmasked data value and the sum is redone. The
 * peak sample's index is turned into AL/AC pixel offsets from the window centre and written to
 * newParamEstimates. The inherited background and ipdMask arrays are overwritten along the way.
 */
package gaia.cu5.caltools.ipd.algoimpl;

import gaia.cu1.tools.exception.GaiaException;
import gaia.cu5.caltools.ipd.algo.IPD;
import gaia.cu5.caltools.ipd.dm.IpdStatus;
import gaia.cu5.caltools.util.ArrayUtil;
import gaia.cu5.caltools.util.SwsUtil;

import java.util.Arrays;

import org.apache.commons.math4.legacy.stat.descriptive.rank.Median;

/**
 * Implementation for Maximum Sample IPD estimate
 * 
 */
public class MaxSampleIPDImpl extends IPD {

    /** Version string */
    private static final String VERSION = "1.0.0";

    /** Algorithm's name */
    private static final String NAME = "Maximum Sample Image Parameter Determination";

    @Override
    public String getAlgorithmName() {
        return NAME;
    }

    @Override
    public String getAlgorithmVersion() {
        return VERSION;
    }

    @Override
    public void invoke() throws GaiaException {

        double estSrcCounts = 0.0;
        Median medFunc = new Median();

        // For SM windows the background is estimated as the median of the data values
        if (swsInfo.getCcdStrip().isSm()) {
            // The median runs over every data value, masked or not, and the single value is spread
            // over the whole background array.
            double estimatedSampleBkg = medFunc.evaluate(dataValues);    
            background = ArrayUtil.fillArray(background.length, estimatedSampleBkg);
            //Re-evaluate the mask on the data values to determine additional masking required
            for (int i = 0; i < ipdMask.length; i++) {
                double src = dataValues[i] - background[i];
                // Samples less than 100 above the median background become masked, so later loops
                // drop them; e.g. a median of 40 masks a sample of 120 (120 - 40 = 80).
                if (src < 100)
                    ipdMask[i] = true;
            }
        }


        for (int i = 0; i < ipdMask.length; i++) {
            double src = dataValues[i] - background[i];
            if (!ipdMask[i]) {
                estSrcCounts += src;
            }
        }

        double dataValue = Double.NaN;

        // Using the lowest unmasked data value as the background makes every unmasked term
        // non-negative. For example, unmasked values 10, 12 and 15 over a background of 20 sum to
        // -23, but with a background of 10 they sum to 7. If no sample is unmasked, the background
        // is kept and the sum stays 0.
        if (estSrcCounts <= 0.0) {
            // It is also possible that estSrcCounts is negative or zero, we augment the background
            // to ensure positive source flux
            double minUnmaskedSample = Double.MAX_VALUE;
            for (int i = 0; i < dataValues.length; i++) {
                dataValue = dataValues[i];
                if (!ipdMask[i] && (dataValue < minUnmaskedSample)) {
                    minUnmaskedSample = dataValue;
                }
            }
            if (minUnmaskedSample != Double.MAX_VALUE) {
                background = ArrayUtil.fillArray(background.length, minUnmaskedSample);
            }

            estSrcCounts = 0.0;
            for (int i = 0; i < ipdMask.length; i++) {
                double src = dataValues[i] - background[i];
                if (!ipdMask[i]) {
                    estSrcCounts += src;
                }
            }
        }
        
        // The sentinel stays in place when no sample is unmasked. The strict comparison keeps the
        // first index when several samples tie for the maximum.
        int sampleIdx = Integer.MIN_VALUE;
        double maxDataValue = -Double.MAX_VALUE;
        for (int i = 0; i < dataValues.length; i++) {
            dataValue = dataValues[i];
            if (!ipdMask[i] && (dataValue > maxDataValue)) {
                maxDataValue = dataValue;
                sampleIdx = i;
            }
        }

        int alSampleSize = swsInfo.getAlSampleSize();
        int acSampleSize = SwsUtil.getActualAcSampleSize(swsInfo);
        int numAcSamples = swsInfo.getAcSamples();
        int winAlSize = swsInfo.getAlPixels();
        int winAcSize = SwsUtil.getActualAcPixels(swsInfo);
        // This centre uses size / 2. An 18-pixel window gives a
        // centre of 9.0, so the first 2-pixel sample maps to 1 - 9.0 = -8.0.
        double winAlCentre = winAlSize / 2.0;
        double winAcCentre = winAcSize / 2.0;

        if (sampleIdx == Integer.MIN_VALUE) {
            // No unmasked sample found: use the window centre as a default
            sampleIdx = swsInfo.getTotalSamples() / 2;
        }

        // Samples are laid out with the AC index running fastest, so index = al * numAcSamples +
        // ac. With 12 AC samples, index 27 gives AL sample 2 and AC sample 3; in 1D with one AC
        // sample the AL index equals the flat index.
        int alSampleIdx = sampleIdx / numAcSamples;
        int acSampleIdx = sampleIdx % numAcSamples;

        // These give the sample centre in pixels from the window edge. With 2-pixel AL samples,
        // sample 4 lies at 9.0, which becomes 0.0 once the 18-pixel window's centre of 9.0 is
        // subtracted.
        double alPix = (alSampleIdx + 0.5) * alSampleSize;
        double acPix = (acSampleIdx + 0.5) * acSampleSize;

        // Set model fit initial parameters and errors, based upon number of dimensions and whether a
        // local background is fitted
        if (is1D) {
            
            // Parameters are ordered location(s), flux, then an optional local background that
            // starts at 0. Errors are NaN because no fit has produced them.
            if (fitLocalBackground) {
                newParamEstimates = new double[3];
                newParamEstimates[0] = alPix - winAlCentre;
                newParamEstimates[1] = estSrcCounts;
                newParamEstimates[2] = 0.0;
                newParamErrors = new double[3];
                newParamErrors[0] = Double.NaN;
                newParamErrors[1] = Double.NaN;
                newParamErrors[2] = Double.NaN;
            } else {
                newParamEstimates = new double[2];
                newParamEstimates[0] = alPix - winAlCentre;
                newParamEstimates[1] = estSrcCounts;
                newParamErrors = new double[2];
                newParamErrors[0] = Double.NaN;
                newParamErrors[1] = Double.NaN;
            }
        } else {
            // 2D
            if (fitLocalBackground) {
                newParamEstimates = new double[4];
                newParamEstimates[0] = alPix - winAlCentre;
                newParamEstimates[1] = acPix - winAcCentre;
                newParamEstimates[2] = estSrcCounts;
                newParamEstimates[3] = 0.0;
                newParamErrors = new double[4];
                newParamErrors[0] = Double.NaN;
                newParamErrors[1] = Double.NaN;
                newParamErrors[2] = Double.NaN;
                newParamErrors[3] = Double.NaN;
            } else {
                newParamEstimates = new double[3];
                newParamEstimates[0] = alPix - winAlCentre;
                newParamEstimates[1] = acPix - winAcCentre;
                newParamEstimates[2] = estSrcCounts;
                newParamErrors= new double[3];
                newParamErrors[0] = Double.NaN;
                newParamErrors[1] = Double.NaN;
                newParamErrors[2] = Double.NaN;                
            }
        }
        
        // The check skips building the strings, including the full data dump, unless trace logging
        // is on.
        if (logger.isTraceEnabled()) {
            logger.trace("Data values: " + Arrays.toString(dataValues));
            logger.trace("Max data value is " + maxDataValue + " at index " + sampleIdx);
            logger.trace("AL sampleIdx: " + alSampleIdx + " AC sampleIdx: " + acSampleIdx);
            logger.trace("AL pixel: " + alPix + " AC pixel: " + acPix);
            logger.trace("Initial IPD results: " + Arrays.toString(newParamEstimates));
        }

    }

    /**
     * Inherited inputs and outputs are reset to sentinels (null, NaN, Integer.MIN_VALUE, UNDEFINED
     * status) so that values from a previous window are not reused.
     */
    @Override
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
