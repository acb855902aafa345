package gaia.cu5.caltools.model.processor;

import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.satellite.sws.SwsInfo;
import gaia.cu5.caltools.elsf.dm.ElsfObservationKey;
import gaia.cu5.caltools.util.ArrayUtil;

import java.util.Arrays;

/**
 * Combine several {@link WindowModellerIPDSingle} to provide the expectation of the sample electron number,
 * and the derivatives w.r.t. model parameters, for a window with several sources in it.
 */
public class MultiSrcWindowDerivsModellerIPD implements WindowModeller, WindowDerivsModeller {

    /**
     * Sws info for the observation
     */
    private final SwsInfo swsInfo;

    /**
     * 1D full sws images
     */
    private final boolean is1D;

    /**
     * number of sample for the {@link SwsInfo}
     */
    private int numSamples;

    /**
     * Background array in number of electron.
     */
    protected double[] background;

    /**
     * Flag to control if a local background is to be fitted
     */
    private final boolean fitLocalBackground;

    /**
     * Number of sources to be modelled
     */
    private final int numSources;

    /**
     * The modellers for each source
     */
    private final WindowModellerIPDSingle[] srcWinModellers;

    /**
     * Model sample values for the combined sources in number of electrons
     */
    protected double[] modelValues;

    /**
     * Combined model of the first derivatives w.r.t. model parameters.
     */
    private final double[][] modelFirstDerivatives;

    /**
     * Model sample values for the combined sources variances
     */
    protected double[] modelVariance;

    /**
     * Parameter number per source 2 for 1D images 3 for 2D images
     */
    private final int paramPerSource;

    /**
     * Constructor
     *
     * @param srcWinModellers
     *            the source modellers
     * @param swsInfo
     *            {@link SwsInfo} for the current window
     * @param fitLocalBackground
     *            flag to control if a local background is to be fitted
     */
    public MultiSrcWindowDerivsModellerIPD(WindowModellerIPDSingle[] srcWinModellers, SwsInfo swsInfo, boolean fitLocalBackground) {
        // numSamples is also set from swsInfo again in initFields, so the two reads always agree
        // at construction.
        this.swsInfo = swsInfo;
        this.numSources = srcWinModellers.length;
        this.is1D = swsInfo.is1D();
        this.numSamples = swsInfo.getTotalSamples();

        // Do we want to model a local background
        this.fitLocalBackground = fitLocalBackground;

        // 2 params for 1D (AL, elect) ; 3 params for 2D (AL, AC, elect)
        paramPerSource = is1D ? 2 : 3;

        // 2 or 3 params per source + one for background
        int numParam = paramPerSource * numSources;
        if (fitLocalBackground) {
            // The background parameter goes after all source parameters, at index paramPerSource *
            // numSources; getParameterNames and update rely on that slot.
            numParam++;
        }
        // Derivatives are stored as [parameter][sample]. For example, 3 sources in 2D with a
        // fitted background gives 10 rows.
        this.modelFirstDerivatives = new double[numParam][numSamples];
        this.srcWinModellers = srcWinModellers;

        // Model and variance start out as NaN until update runs.
        initFields();
    }

    @Override
    public double[][] getSampleModelDerivatives() {
        return modelFirstDerivatives;
    }

    @Override
    public String[] getParameterNames() {
        String[] sourceParamNames = is1D ? new String[] { "AL Location", "Source Electrons" }
                                         : new String[] { "AL Location", "AC Location", "Source Electrons" };
        String[] paramNames = new String[modelFirstDerivatives.length];

        for (int srcIdx = 0; srcIdx < numSources; srcIdx++) {
            for (int srcParamIdx = 0; srcParamIdx < paramPerSource; srcParamIdx++) {
                // Parameters are grouped source by source, so in 2D source 2's AC location is at
                // index 4 and named "Src2 AC Location".
                int parIdx = srcIdx * paramPerSource + srcParamIdx;
                paramNames[parIdx] = "Src" + (srcIdx + 1) + " " + sourceParamNames[srcParamIdx];
            }
        }
        if (fitLocalBackground) {
            paramNames[paramPerSource * numSources] = "Local Background";
        }
        return paramNames;
    }

    @Override
    public double[] getSampleModel() {
        return modelValues;
    }

    @Override
    public double[] getSampleModelVariance() {
        return modelVariance;
    }

    /**
     * Sets the background levels for the source modellers.
     *
     * @param background
     *            the background to be set
     * @param mask
     *            corresponding summary mask array
     */
    public void setBackground(double[] background, boolean[] mask) {
        this.background = background;
        double meanBkg = 0.0;
        int numUnmasked = 0;
        // Only samples whose mask entry is false count towards the mean passed to the samplers.
        for (int i = 0; i < mask.length; i++) {
            if (!mask[i]) {
                meanBkg += background[i];
                numUnmasked++;
            }
        }
        // If every sample is masked, numUnmasked is zero and the mean becomes NaN.
        meanBkg /= numUnmasked;
        // The full background array is kept for the model, while each sampler's observation key
        // gets only the scalar mean.
        for (WindowModellerIPDSingle wm : srcWinModellers) {
            if (is1D) {
                // A 1D window uses the ELSF sampler and a 2D window uses the EPSF sampler; the key
                // is read, changed and set back so the sampler picks up the new background.
                ElsfObservationKey obsKey = wm.getELSFSampler().getClampedObsKey();
                obsKey.setBackground(meanBkg);
                wm.getELSFSampler().setObsKey(obsKey);
            } else {
                ElsfObservationKey obsKey = wm.getEPSFSampler().getClampedObsKey();
                obsKey.setBackground(meanBkg);
                wm.getEPSFSampler().setObsKey(obsKey);
            }

        }
    }

    /**
     * Setting the source electrons for the 0-starting way.
     *
     * @param sourceIndex
     *            the index of the source to which the parameter to be applied
     * @param srcElectrons
     *            The number of electrons to be set to the model
     */
    public void setSrcElectrons(int sourceIndex, double srcElectrons) {
        srcWinModellers[sourceIndex].setSrcElectrons(srcElectrons);
    }

    /**
     * Setting the AL location for the 0-starting way.
     *
     * @param sourceIndex
     *            the index of the source to which the parameter to be applied
     * @param alLoc
     *            The AL location
     * @throws GaiaException
     *             on loading the ELSF keys failed
     */
    public void setALLocation(int sourceIndex, double alLoc) throws GaiaException {
        srcWinModellers[sourceIndex].setALLocation(alLoc);
    }

    /**
     * Setting the AC location for the 0-starting way.
     *
     * @param sourceIndex
     *            the index of the source to which the parameter to be applied
     * @param acLoc
     *            The AC location
     */
    public void setACLocation(int sourceIndex, double acLoc) {
        srcWinModellers[sourceIndex].setACLocation(acLoc);
    }

    /**
     * Computes the combined model, variance and derivatives from all source modellers.
     *
     * @param withVariance
     *            compute model variance
     * @param includeCalibrationErrors
     *            include calibration errors in the model variance
     */
    public void update(boolean withVariance, boolean includeCalibrationErrors) {
        // Initialises array of sample derivatives
        for (double[] modelFirstDerivative : modelFirstDerivatives) {
            // Derivatives are cleared first so that samples where a source gives NaN keep a zero
            // derivative instead of one from an earlier call.
            Arrays.fill(modelFirstDerivative, 0d);
        }

        Arrays.fill(modelVariance, 0d);

        for (int sampleIdx = 0; sampleIdx < numSamples; sampleIdx++) {
            // Sources are summed on top of the background; this needs setBackground to have been
            // called, or background is null.
            modelValues[sampleIdx] = background[sampleIdx];
            if (fitLocalBackground) {
                // The model depends linearly on an additive background, so its derivative is 1 for
                // every sample.
                modelFirstDerivatives[paramPerSource * numSources][sampleIdx] = 1d;
            }
        }

        boolean[] hasValidSrcBySample = new boolean[modelValues.length];

        for (int srcIdx = 0; srcIdx < numSources; srcIdx++) {
            WindowModellerIPDSingle srcModeller = srcWinModellers[srcIdx];
            // Each source model must be recomputed before its arrays are read, otherwise stale
            // values would be combined.
            srcModeller.update(withVariance, includeCalibrationErrors);

            double[] srcSampleModel = srcModeller.getSampleModel();
            double[] srcSampleVariance = srcModeller.getSampleModelVariance();
            double[][] srcSampleDerivs = srcModeller.getSampleModelDerivatives();

            for (int sampleIdx = 0; sampleIdx < numSamples; sampleIdx++) {
                // NaN samples of a source are skipped so that one source falling off the window
                // does not poison the sum.
                if (!Double.isNaN(srcSampleModel[sampleIdx])) {
                    hasValidSrcBySample[sampleIdx] = true;
                    modelValues[sampleIdx] += srcSampleModel[sampleIdx];
                    // Variances are simply added, which treats the sources as independent.
                    modelVariance[sampleIdx] += srcSampleVariance[sampleIdx];
                    for (int parIdx = 0; parIdx < paramPerSource; parIdx++) {
                        // Each source writes only its own rows, so no derivative is accumulated
                        // across sources.
                        modelFirstDerivatives[srcIdx * paramPerSource + parIdx][sampleIdx] = srcSampleDerivs[parIdx][sampleIdx];
                    }
                }
            }
        }
        // A sample that no source covers becomes NaN even though it holds background; with no
        // sources the pure background model is kept.
        if (numSources > 0) {
            for (int i = 0; i < hasValidSrcBySample.length; i++) {
                if (!hasValidSrcBySample[i]) {
                    modelValues[i] = Double.NaN;
                }
            }
        }
    }

    /**
     * @return The source modellers
     */
    public WindowModellerIPDSingle[] getSrcWinModellers() {
        return srcWinModellers;
    }

    /**
     * @return a flag indicating if there is a local/common background component in the model
     */
    public boolean isFitLocalBackground() {
        return fitLocalBackground;
    }

    /**
     * @return The parameter number by source (2 for 1D images 3 for 2D images)
     */
    public int getParamPerSource() {
        return paramPerSource;
    }

    /**
     * @return The {@link SwsInfo} object for the current window
     */
    public SwsInfo getSwsInfo() {
        return swsInfo;
    }

    /**
     * Sizes the model and variance arrays from swsInfo and fills them with NaN.
     */
    private void initFields() {

        // Updates number of samples
        this.numSamples = swsInfo.getTotalSamples();

        // Models (combined sources and background)
        modelValues = ArrayUtil.fillArray(numSamples, Double.NaN);
        modelVariance = ArrayUtil.fillArray(numSamples, Double.NaN);
    }

}
