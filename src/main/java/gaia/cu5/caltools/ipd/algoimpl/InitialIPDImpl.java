package gaia.cu5.caltools.ipd.algoimpl;

import gaia.cu1.tools.exception.GaiaException;
import gaia.cu5.caltools.elsf.algo.ELSFSampler;
import gaia.cu5.caltools.elsf.algo.EPSFSampler;
import gaia.cu5.caltools.ipd.algo.IPD;
import gaia.cu5.caltools.ipd.dm.IpdStatus;
import gaia.cu5.caltools.model.processor.WindowModellerIPDSingle;
import gaia.cu5.caltools.util.ArrayUtil;
import gaia.cu5.caltools.util.SwsUtil;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation for Initial IPD estimate
 * 
 */
public class InitialIPDImpl extends IPD {

    protected Logger logger = LoggerFactory.getLogger(InitialIPDImpl.class.getCanonicalName());
    
    /** Version string */
    private static final String VERSION = "1.0.0";

    /** Algorithm's name */
    private static final String NAME = "Initial Image Parameter Determination";

    /** Source only data values (data values - background) */
    private double[] electronSamples;

    /** Location of Psf centre along AL window axis */
    private double alLoc;

    /** Location of Psf centre along AC window axis */
    private double acLoc;

    /** Source sum from unmasked background subtracted window samples */
    private double estSrcCounts;

    /**
     * Minimum location in AL direction for initial 1D and 2D sweep estimate used for initialisation
     */
    private double ccMinAl;
    
    /**
     * Maximum location in AL direction for initial 1D and 2D sweep estimate used for initialisation
     */
    private double ccMaxAl;
    
    /**
     * Number of steps to be performed in the AL direction for initial 1D and 2D sweep estimate used
     * for initialisation
     */
    private int ccNumAlSteps;

    /**
     * Minimum location in AC direction for initial 1D and 2D sweep estimate used for initialisation
     */
    private double ccMinAc;
    
    /**
     * Maximum location in AC direction for initial 1D and 2D sweep estimate used for initialisation
     */
    private double ccMaxAc;

    /**
     * Number of steps to be performed in the AC direction for initial 1D and 2D sweep estimate used
     * for initialisation
     */
    private int ccNumAcSteps;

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
            
        estSrcCounts = 0.0;

        electronSamples = new double[dataValues.length]; 
        for (int i = 0; i < ipdMask.length; i++) {
            double src = dataValues[i] - background[i];
            electronSamples[i] = src;
            if (!ipdMask[i]) {
                if (src > 0.0) {
                    estSrcCounts += src;
                }                
            }
        }
        // Zero or negative counts would make the centre-of-flux division meaningless. The
        // background is raised to the smallest unmasked data value, so every unmasked source
        // sample becomes zero or above, and the counts are summed again without the positive-only
        // filter.
        if (estSrcCounts <= 0.0) {
            //It is also possible that estSrcCounts is negative, we augment the background to ensure positive
            //(or at least zero) source flux
            double minUnmaskedSample = Double.MAX_VALUE;
            for (int i = 0; i < dataValues.length; i++) {
                double dataValue = dataValues[i];
                if (!ipdMask[i] && (dataValue < minUnmaskedSample)) {
                    minUnmaskedSample = dataValue;
                }
            }
            // When every sample is masked the minimum stays at Double.MAX_VALUE and the background
            // is kept as it was.
            if (minUnmaskedSample != Double.MAX_VALUE) {
                background = ArrayUtil.fillArray(background.length, minUnmaskedSample);
            }
            estSrcCounts = 0.0;
            for (int i = 0; i < ipdMask.length; i++) {
                double src = dataValues[i] - background[i];
                electronSamples[i] = src;
                if (!ipdMask[i]) {
                    estSrcCounts += src;
                }                
            }
        }
        
        int numUnmaskedSamples = 0;
        for (boolean element : ipdMask) {
            if (element == false) {
                numUnmaskedSamples++;
            }
        }

        boolean crossCorReq = false;
        
        // Integer.MIN_VALUE marks that no subwindow length was set. Samples are stored AL-major
        // with acSize samples per AL row, so an AL offset of 2 with acSize 3 starts at index 6.
        if (subWindowALLength != Integer.MIN_VALUE) {
            //If a subwindow is used the mask is also applied to the samples outside the subwindow but those don't 
            //matter for the centre finding (at least for the crossCor fit), hence only the samples within the
            //subwindow are checked for masking
            int minIdx = subWindowALOffset * acSize;
            int maxIdx = minIdx + subWindowALLength * acSize - 1;
            for (int idx = minIdx; idx <= maxIdx; idx++) {
                if (ipdMask[idx]) {
                    crossCorReq = true;
                    break;
                }
            } 
        } else {
            //If no subwindow is used all values have to be unmasked
            crossCorReq = (numUnmaskedSamples != dataValues.length);
        }

        int minSamplesRequired = 4;
        if (is1D) {
            minSamplesRequired = 3;
        }
        // A correlation over only 3 (1D) or 4 (2D) unmasked samples is not used. In that case the
        // code falls back to the branches below, even though some samples are masked.
        if (crossCorReq && (numUnmaskedSamples > minSamplesRequired)) {
            //If dataValues are masked we are only going to use the crossCorrelation estimate
            //which needs more than a minimum number of unmasked samples to be applicable
            crossCorFit();
        }
        else if (Double.compare(estSrcCounts, 0.0) == 0) {
            //If all dataValues are smaller than the background then set location to the central pixel and 
            //mode to the sum of samples since the centre of flux approach would return an infinity (0/0).        
            alLoc = 0.0;
            acLoc = 0.0;
            // The sum runs over masked samples too, so the result is the plain window sum rather
            // than zero.
            for (int i = 0; i < ipdMask.length; i++) {
                estSrcCounts += dataValues[i] - background[i];
            }
        } else {
            centreOfFluxFit();
        }

        //Set model fit parameters and errors, based upon number of dimensions and whether a local
        //background is fitted
        if (is1D) {
            if (fitLocalBackground) {
                newParamEstimates = new double[3];
                newParamEstimates[0] = alLoc;
                newParamEstimates[1] = estSrcCounts;
                newParamEstimates[2] = 0.0;
                newParamErrors = new double[3];
                newParamErrors[0] = Double.NaN;
                newParamErrors[1] = Double.NaN;
                newParamErrors[2] = Double.NaN;
            } else {
                newParamEstimates = new double[2];
                newParamEstimates[0] = alLoc;
                newParamEstimates[1] = estSrcCounts;
                newParamErrors = new double[2];
                newParamErrors[0] = Double.NaN;
                newParamErrors[1] = Double.NaN;
            }
            
        } else {
            // 2D
            if (fitLocalBackground) {
                newParamEstimates = new double[4];
                newParamEstimates[0] = alLoc;
                newParamEstimates[1] = acLoc;
                newParamEstimates[2] = estSrcCounts;
                newParamEstimates[3] = 0.0;
                newParamErrors = new double[4];
                newParamErrors[0] = Double.NaN;
                newParamErrors[1] = Double.NaN;
                newParamErrors[2] = Double.NaN;
                newParamErrors[3] = Double.NaN;
            } else {
                newParamEstimates = new double[3];
                newParamEstimates[0] = alLoc;
                newParamEstimates[1] = acLoc;
                newParamEstimates[2] = estSrcCounts;
                newParamErrors = new double[3];
                newParamErrors[0] = Double.NaN;
                newParamErrors[1] = Double.NaN;
                newParamErrors[2] = Double.NaN;
            }
        }

        logger.trace("Initial IPD results: " + Arrays.toString(newParamEstimates));
        ipdStatus = IpdStatus.SUCCESS;
    }


    /**
     * Calculates a rough estimate of the position and flux based on a "centre of flux" approach,
     * i.e. flux weighted centre.
     */
    private void centreOfFluxFit() {

        int alSampleSize = swsInfo.getAlSampleSize();
        int acSampleSize = SwsUtil.getActualAcSampleSize(swsInfo);
        int winAlSize = swsInfo.getAlPixels();
        int winAcSize = SwsUtil.getActualAcPixels(swsInfo);
        double winAlCentre = winAlSize / 2.0;
        double winAcCentre = winAcSize / 2.0;

        //Initialise source location
        alLoc = 0.0;
        acLoc = 0.0;
        
        // The index is al * acSamples + ac, which is the same AL-major layout used for the mask.
        for (int al = 0; al < swsInfo.getAlSamples(); al++) {
            for (int ac = 0; ac < swsInfo.getAcSamples(); ac++) {
                int sampleIndex = al * swsInfo.getAcSamples() + ac;
                double alPix = (al + 0.5) * alSampleSize - winAlCentre;
                double acPix = (ac + 0.5) * acSampleSize  - winAcCentre;
                
                if (!ipdMask[sampleIndex]) {
                    double sample = dataValues[sampleIndex] - background[sampleIndex];
                    // Only positive samples are weighted. estSrcCounts sums only positive values
                    // on the first pass, so the weights and the normaliser stay consistent.
                    if (!(sample > 0)) {
                        //Negative dataValues contribute zero to the flux weighted sum
                        continue;
                    }
                    //Sigma(alPix*sample)/estSrcCounts
                    alLoc += sample * alPix;
                    //Sigma(acPix*sample)/estSrcCounts
                    acLoc += sample * acPix;
                }
            }
        }
        
        // Normalise by the estimated source flux
        alLoc /= estSrcCounts;
        acLoc /= estSrcCounts;
    }

    /**
     * Sweeps the model location over a fixed grid and keeps the location whose normalised model
     * correlates best with the normalised data over unmasked samples. The grid starts at the
     * minimum and stops one step short of the maximum. For example, AF AL steps are 0.1 pixels
     * from -2.5 to 2.4.
     */
    private void crossCorFit() throws GaiaException {
        // SM windows get a narrower AL range and a wider AC range than other strips.
        if (swsInfo.getCcdStrip().isSm()) {
            //Along scan search range +-1.0 pixels (linear steps)
            ccMinAl = -1.0;
            ccMaxAl = 1.0;
            ccNumAlSteps = 10;
            //Across scan search range +-2.0 pixels (linear steps)
            ccMinAc = -2.0;
            ccMaxAc = 2.0;
            ccNumAcSteps = 20;
        }
        else {
            //Along scan search range +-2.5 pixels (linear steps)
            ccMinAl = -2.5;
            ccMaxAl = 2.5;
            ccNumAlSteps = 50;
            //Across scan search range +-1.0 pixels (linear steps)
            ccMinAc = -1.0;
            ccMaxAc = 1.0;
            ccNumAcSteps = 10;
        }
        double[] normSamples = getNormSamples(electronSamples);

        double stepAl = (ccMaxAl - ccMinAl) / (double) ccNumAlSteps;
        double maxCor = -Double.MAX_VALUE;
        WindowModellerIPDSingle wm = (WindowModellerIPDSingle)winModeller;
        if (is1D) {
            ELSFSampler elsfSampler = wm.getELSFSampler();
            //Store initial value of slcEnabled flag of the window windowsModeller and
            //adjust for initial crossCorrelation estimate. 
            boolean origSlcEnabled = elsfSampler.getSlcEnabled();
            // The slc setting is switched off only for the sweep and is restored after the flux
            // correction. An exception thrown in between leaves it switched off.
            elsfSampler.setSlcEnabled(false);
            for (int stepIdx = 0; stepIdx < ccNumAlSteps; stepIdx++) {
                double al = ccMinAl + (double) stepIdx * stepAl;
                elsfSampler.setLocation(al);
                double[] modelLsf = elsfSampler.getModelSamples(swsInfo);
                double[] normLsf = getNormSamples(modelLsf);
                double meanNormLsf = getMaskedMean(normLsf);
                double d = 0.0;
                for (int i = 0; i < modelLsf.length; i++) {
                    if (!ipdMask[i]) {
                        // The model is centred on its masked mean, so a flat offset in the model
                        // adds nothing to the score.
                        d += normSamples[i] * (normLsf[i] - meanNormLsf);
                    }
                }
                // A strict greater-than keeps the first grid point when scores tie. If every score
                // is NaN, alLoc keeps its earlier value.
                if (d > maxCor) {
                    maxCor = d;
                    alLoc = al;
                }
            }
            //Correct the source counts for the flux falling in masked samples
            elsfSampler.setLocation(alLoc);
            double[] modelLsf = elsfSampler.getModelSamples(swsInfo);
            // Sums the model fraction that falls in masked samples, then scales the unmasked flux
            // up by 1/(1 - eef). For example, eef 0.2 gives a factor of 1.25. An eef of 1 would
            // make the factor infinite.
            double eef = 0.0;
            for (int i = 0; i < ipdMask.length; i++) {
                if (ipdMask[i]) {
                    eef += modelLsf[i];
                }
            }
            double maskCorFactor = 1.0 / (1.0 - eef);
            estSrcCounts = estSrcCounts * maskCorFactor;
            //Restore initial value of slcEnabled flag of the window windowsModeller
            elsfSampler.setSlcEnabled(origSlcEnabled);

        } else {
            //2D initial fit
            EPSFSampler epsfSampler = wm.getEPSFSampler();
            //Store initial value of slcEnabled flag of the window windowsModeller and
            //adjust for initial crossCorrelation estimate. 
            boolean origSlcEnabled = epsfSampler.getSlcEnabled();
            epsfSampler.setSlcEnabled(false);
            double stepAc = (ccMaxAc - ccMinAc) / (double) ccNumAcSteps;
            for (int alStepIdx = 0; alStepIdx < ccNumAlSteps; alStepIdx++) {
                double al = ccMinAl + (double) alStepIdx * stepAl;
                epsfSampler.setALLocation(al);
                for (int acStepIdx = 0; acStepIdx < ccNumAcSteps; acStepIdx++) {
                    double ac = ccMinAc + (double) acStepIdx * stepAc;
                    epsfSampler.setACLocation(ac);
                    //Only the model samples are needed here, so we use [0] to get them
                    double[] modelPsf = epsfSampler.getModelSamplesAndDerivatives(swsInfo)[0];
                    double[] normPsf = getNormSamples(modelPsf);
                    double meanNormPsf = getMaskedMean(normPsf);
                    double d = 0.0;
                    for (int i = 0; i < modelPsf.length; i++) {
                        if (!ipdMask[i]) {
                            d += normSamples[i] * (normPsf[i] - meanNormPsf);
                        }
                    }
                    // On ties the first (AL, AC) grid point in AL-outer order is kept.
                    if (d > maxCor) {
                        maxCor = d;
                        alLoc = al;
                        acLoc = ac;
                    }
                }
            }
            // Calculate the EEF and apply correction to the PSF fit amplitude
            epsfSampler.setALLocation(alLoc);
            epsfSampler.setACLocation(acLoc);
            double[] modelLsf = epsfSampler.getModelSamplesAndDerivatives(swsInfo)[0];
            double eef = 0.0;
            for (int i = 0; i < ipdMask.length; i++) {
                if (ipdMask[i]) {
                    eef += modelLsf[i];
                }
            }
            double maskCorFactor = 1.0 / (1.0 - eef);
            estSrcCounts = estSrcCounts * maskCorFactor;

            //Restore initial value of slcEnabled flag of the window windowsModeller
            epsfSampler.setSlcEnabled(origSlcEnabled);
        }
    }

    @Override
    public void reset() {
        
        acBinning = Integer.MIN_VALUE;
        acSize = Integer.MIN_VALUE;
        alBinning = Integer.MIN_VALUE;
        alSize = Integer.MIN_VALUE;
        background = null;
        dataValues = null;
        ipdMask = null;
        ipdStatus = IpdStatus.UNDEFINED;
        is1D = false;
        modelValues = null;
        newParamErrors = null;
        newParamEstimates = null;
        nParam = Integer.MIN_VALUE;
        oldParamEstimates = null;
        readOutNoise = Double.NaN;
        subWindowUsed = false;
        subWindowALOffset = Integer.MIN_VALUE;
        subWindowALLength = Integer.MIN_VALUE;
        swsInfo = null;

        // NaN marks results as unset until invoke runs.
        alLoc = Double.NaN;
        acLoc = Double.NaN;
        estSrcCounts = Double.NaN;
        electronSamples = null;
        winModeller = null;
    }

    /**
     * Compute an array where values of the input array have been normalized to the range 0:1 using
     * the value of the minimum and maximum unmasked samples. The normalized value for masked
     * samples is '0'. <code>ipdMask</code> defines which samples in <code>array</code> are
     * considered to be masked.
     * 
     * @param array input array
     * @return the normalized samples
     */
    private double[] getNormSamples(double[] array) {
        double min = Double.MAX_VALUE;
        double max = -Double.MAX_VALUE;
        for (int i = 0; i < array.length; i++) {
            if (!ipdMask[i]) {
                if (array[i] < min) {
                    min = array[i];
                }
                if (array[i] > max) {
                    max = array[i];
                }
            }
        }
        double range = max - min;
        double[] normSamples = new double[array.length];
        for (int i = 0; i < normSamples.length; i++) {
            if (!ipdMask[i]) {
                // The mask is indexed by the same positions as the array, so the array must be at
                // least as long as ipdMask covers.
                normSamples[i] = (array[i] - min) / range;
            }
        }
        return normSamples;
    }

    /**
     * Mean over unmasked samples.
     * 
     * @param array the data values
     * @return mean of unmasked samples.
     */
    private double getMaskedMean(double[] array) {
        int n = 0;
        double sum = 0.0;
        for (int i = 0; i < array.length; i++) {
            if (!ipdMask[i]) {
                n++;
                sum += array[i];
            }
        }
        // Returns NaN when no sample is unmasked, because 0/0 is NaN.
        return sum / n;
    }

}
