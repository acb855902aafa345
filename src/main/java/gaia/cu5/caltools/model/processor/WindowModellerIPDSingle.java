package gaia.cu5.caltools.model.processor;

import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.satellite.sws.SwsInfo;
import gaia.cu1.tools.util.props.PropertyLoader;
import gaia.cu5.caltools.elsf.algo.ELSFSampler;
import gaia.cu5.caltools.elsf.algo.EPSFSampler;
import gaia.cu5.caltools.elsf.dm.ElsfObservationKey;
import gaia.cu5.caltools.util.ArrayUtil;

import java.util.Arrays;

/**
 * Implementation of WindowModellerIPD which uses a single ELSF or EPSF sampler.
 */
public class WindowModellerIPDSingle implements WindowModellerIPD {

    /** True if an ELSF (1D) sampler is used, otherwise an EPSF (2D) sampler */
    protected final boolean is1D;

    /** Number of samples in the window */
    protected int numSamples;

    /** SWS info for this source */
    protected SwsInfo swsInfo;

    /** If true only a subset of the window is considered */
    protected boolean subWindowUsed;

    /** Offset to along scan sample in sub-window */
    protected int subWindowALOffset;

    /** Number of samples in along scan direction in sub-window */
    protected int subWindowALLength;

    /** Background values for window */
    protected double[] background;

    /** ELSF sampler from which source model is generated */
    protected ELSFSampler elsfSampler;

    /** EPSF sampler from which source model is generated */
    protected EPSFSampler epsfSampler;

    /** Total number of source electrons in window */
    protected double srcElectrons;

    /**
     * Model values for each sample in window. The values are NaN if the model is considered invalid
     * in that region
     */
    protected double[] modelValues;

    /** Model variance for each sample in window */
    protected double[] modelVariance;

    /** Model ELSF values and (first order) derivatives with respect to AL location */
    protected double[][] modelLsfAndDerivs;

    /** Model PSF values and derivatives */
    protected double[][] modelPsfAndDerivs;

    /** Model mask. True if model is considered invalid in that region */
    protected boolean[] elsfMask;

    /**
     * Global flag, whether the lsf model mask should be used. If it is used, samples with
     * non-positive model values are also flagged as 'bad'.
     */
    protected static boolean USE_ELSF_MASK = PropertyLoader.getPropertyAsBoolean(
            WindowModellerIPDSingle.class.getName() + ".useElsfMask");

    /** Global flag, whether the elsf slc should be used. */
    protected static boolean USE_ELSF_SLC = PropertyLoader.getPropertyAsBoolean(
            WindowModellerIPDSingle.class.getName() + ".useElsfSlc");

    /** True if fitting local background, otherwise use average background */
    private final boolean fitLocalBackground;

    /**
     * First order derivatives of model with respect to fitting parameters, at each sample value
     */
    private final double[][] modelFirstDerivatives;

    /**
     * Constructor for an ELSF centroiding fit with a one dimensional sampler
     *
     * @param elsfSampler
     *            effective LSF sampler
     * @param swsInfo
     *            the s/c science window
     * @param fitLocalBackground
     *            if we fit the local background
     */
    public WindowModellerIPDSingle(ELSFSampler elsfSampler, SwsInfo swsInfo, boolean fitLocalBackground) {
        // Fixed before initFields so the rest of construction knows which sampler is set; the EPSF
        // sampler stays null on this path.
        is1D = true;
        this.elsfSampler = elsfSampler;
        this.swsInfo = swsInfo;
        // Must run after swsInfo is assigned, since it sizes every per-sample array from
        // swsInfo.getTotalSamples().
        initFields();
        this.fitLocalBackground = fitLocalBackground;
        // Parameters are AL location and source electrons, plus the local background if fitted: 2
        // or 3 rows.
        int numParam = fitLocalBackground ? 3 : 2;
        modelFirstDerivatives = new double[numParam][numSamples];
        // The SLC term is only switched on when both the global property and the sampler allow it.
        this.elsfSampler.setSlcEnabled(USE_ELSF_SLC && this.elsfSampler.hasSlc());
    }

    /**
     * Constructor for an PSF fit with a two dimensional sampler
     *
     * @param epsfSampler
     *            effective PSF sampler
     * @param swsInfo
     *            the s/c science window
     * @param fitLocalBackground
     *            if we fit the local background
     */
    public WindowModellerIPDSingle(EPSFSampler epsfSampler, SwsInfo swsInfo, boolean fitLocalBackground) {
        is1D = false;
        this.epsfSampler = epsfSampler;
        this.swsInfo = swsInfo;
        initFields();
        this.fitLocalBackground = fitLocalBackground;
        // Parameters are AL location, AC location and source electrons, plus the local background
        // if fitted: 3 or 4 rows.
        int numParam = fitLocalBackground ? 4 : 3;
        modelFirstDerivatives = new double[numParam][numSamples];
        this.epsfSampler.setSlcEnabled(USE_ELSF_SLC && this.epsfSampler.hasSlc());
    }

    @Override
    public double[][] getSampleModelDerivatives() {

        // Reads the sampler's actual SLC state, which the constructor set from the property and
        // hasSlc().
        final boolean slcEnabled = is1D ? elsfSampler.getSlcEnabled() : epsfSampler.getSlcEnabled();

        if (is1D) {
            for (int sampleIndex = 0; sampleIndex < numSamples; sampleIndex++) {
                // The model shifts with the location, so its derivative is minus the ELSF slope
                // scaled by the flux.
                modelFirstDerivatives[0][sampleIndex] = modelLsfAndDerivs[1][sampleIndex] * -1
                        * srcElectrons;
                // The model is flux times LSF plus background, so the flux derivative is the LSF
                // value itself.
                modelFirstDerivatives[1][sampleIndex] = modelLsfAndDerivs[0][sampleIndex];
                if (slcEnabled) {
                    // With SLC on, the sampler's row 2 adds a further flux dependence of the
                    // profile.
                    modelFirstDerivatives[1][sampleIndex] += srcElectrons * modelLsfAndDerivs[2][sampleIndex];
                }
                // Masked samples get NaN derivatives so a fit can ignore them rather than use
                // invalid model values.
                if (elsfMask[sampleIndex]) {
                    modelFirstDerivatives[0][sampleIndex] = Double.NaN;
                    modelFirstDerivatives[1][sampleIndex] = Double.NaN;
                }
                if (fitLocalBackground) {
                    // Background enters the model additively, so its derivative is 1 unless SLC
                    // makes the profile depend on it.
                    modelFirstDerivatives[2][sampleIndex] = 1.0;
                    if (slcEnabled) {
                        // With SLC on, the background row of the sampler output is row 3 in 1D and
                        // row 4 in 2D.
                        modelFirstDerivatives[2][sampleIndex] += srcElectrons
                                * modelLsfAndDerivs[3][sampleIndex];
                    }
                    if (elsfMask[sampleIndex]) {
                        modelFirstDerivatives[2][sampleIndex] = Double.NaN;
                    }
                }
            }
        } else {
            for (int sampleIndex = 0; sampleIndex < numSamples; sampleIndex++) {
                // Rows 1 and 2 of the PSF output are the AL and AC slopes; both are negated and
                // scaled by the flux like the 1D case.
                modelFirstDerivatives[0][sampleIndex] = modelPsfAndDerivs[1][sampleIndex] * -1
                        * srcElectrons;
                modelFirstDerivatives[1][sampleIndex] = modelPsfAndDerivs[2][sampleIndex] * -1
                        * srcElectrons;
                modelFirstDerivatives[2][sampleIndex] = modelPsfAndDerivs[0][sampleIndex];
                if (slcEnabled) {
                    modelFirstDerivatives[2][sampleIndex] += srcElectrons * modelPsfAndDerivs[3][sampleIndex];
                }
                if (elsfMask[sampleIndex]) {
                    modelFirstDerivatives[0][sampleIndex] = Double.NaN;
                    modelFirstDerivatives[1][sampleIndex] = Double.NaN;
                    modelFirstDerivatives[2][sampleIndex] = Double.NaN;
                }
                if (fitLocalBackground) {
                    modelFirstDerivatives[3][sampleIndex] = 1.0;
                    if (slcEnabled) {
                        modelFirstDerivatives[3][sampleIndex] += srcElectrons
                                * modelPsfAndDerivs[4][sampleIndex];
                    }
                    if (elsfMask[sampleIndex]) {
                        modelFirstDerivatives[3][sampleIndex] = Double.NaN;
                    }
                }
            }
        }
        // The same array is refilled on every call, so callers that keep the result see it change.
        return modelFirstDerivatives;
    }

    @Override
    public String[] getParameterNames() {
        String[] paramNames;
        if (is1D) {
            if (fitLocalBackground) {
                paramNames = new String[] { "AL Location", "Source Electrons", "Local Background" };
            } else {
                paramNames = new String[] { "AL Location", "Source Electrons" };
            }
        } else {
            if (fitLocalBackground) {

                paramNames = new String[] { "AL Location", "AC Location", "Source Electrons",
                        "Local Background" };
            } else {

                paramNames = new String[] { "AL Location", "AC Location", "Source Electrons" };
            }
        }
        return paramNames;
    }

    @Override
    public double[][] getModelCovariance(SwsInfo swsInfo, int alOffset, int numAlSamplesSubWindow) {
        double[][] modelCovar;
        if (is1D) {
            // The 1D sampler ignores the sub-window arguments.
            modelCovar = elsfSampler.getModelCovariance(swsInfo);
        } else {

            modelCovar = epsfSampler.getModelCovariance(swsInfo, alOffset, numAlSamplesSubWindow);
        }

        for (int sampleIndex = 0; sampleIndex < numSamples; sampleIndex++) {

            // A NaN diagonal survives the flux scaling below and marks the sample as masked.
            if (elsfMask[sampleIndex]) {
                modelCovar[sampleIndex][sampleIndex] = Double.NaN;
            }

            // The sampler covariance is per unit flux; scaling by srcElectrons squared gives
            // electrons squared.
            modelCovar[sampleIndex][sampleIndex] *= srcElectrons * srcElectrons;

            // Only the lower triangle is scaled and then mirrored, so each off-diagonal pair is
            // scaled only once. A masked row also makes its mirrored column entries NaN.
            for (int k = 0; k < sampleIndex; k++) {
                final double factor = elsfMask[sampleIndex] ? Double.NaN : srcElectrons * srcElectrons;
                modelCovar[sampleIndex][k] *= factor;
                modelCovar[k][sampleIndex] = modelCovar[sampleIndex][k];
            }
        }
        return modelCovar;
    }

    @Override
    public void setBackground(double[] background, boolean[] mask) {

        this.background = background;

        // The mean over unmasked samples becomes the sampler's observation key background. If
        // every sample is masked, 0/0 gives NaN.
        double meanBkg = 0;
        int numUnmasked = 0;
        for (int i = 0; i < mask.length; i++) {
            if (!mask[i]) {
                meanBkg += background[i];
                numUnmasked++;
            }
        }
        meanBkg = meanBkg / numUnmasked;
        if (is1D) {
            // The key is fetched, changed and set back so the sampler sees the new background.
            final ElsfObservationKey obsKey = elsfSampler.getClampedObsKey();
            obsKey.setBackground(meanBkg);
            elsfSampler.setObsKey(obsKey);
        } else {
            final ElsfObservationKey obsKey = epsfSampler.getClampedObsKey();
            obsKey.setBackground(meanBkg);
            epsfSampler.setObsKey(obsKey);
        }
    }

    @Override
    public void setSrcElectrons(double srcElectrons) {
        // Stored here as well because update() and the derivatives scale by it directly.
        this.srcElectrons = srcElectrons;
        if (is1D) {
            final ElsfObservationKey obsKey = elsfSampler.getClampedObsKey();
            obsKey.setSrcElectrons(srcElectrons);
            elsfSampler.setObsKey(obsKey);
        } else {

            final ElsfObservationKey obsKey = epsfSampler.getClampedObsKey();
            obsKey.setSrcElectrons(srcElectrons);
            epsfSampler.setObsKey(obsKey);
        }
    }

    @Override
    public void setALLocation(double alLoc) throws GaiaException {
        if (is1D) {
            elsfSampler.setLocation(alLoc);
        } else {
            epsfSampler.setALLocation(alLoc);
        }
    }

    @Override
    public void setACLocation(double acLoc) {
        // Only valid for the 2D sampler; in 1D epsfSampler is null.
        epsfSampler.setACLocation(acLoc);
    }

    @Override
    public void setSubWindow(int subWindowALOffset, int subWindowALLength) {
        // Once set, the sub-window stays in use for every later update; nothing here clears it.
        subWindowUsed = true;
        this.subWindowALOffset = subWindowALOffset;
        this.subWindowALLength = subWindowALLength;
    }

    @Override
    public void update(boolean withVariance, boolean includeCalibrationErrors) {
        // Update mean value of each sample and store value in modelValues

        double[] modelPlsf;

        if (is1D) {
            // Row 0 is the LSF value; higher rows are derivatives used by
            // getSampleModelDerivatives.
            modelLsfAndDerivs = elsfSampler.getModelSamplesAndDerivatives(swsInfo);
            modelPlsf = modelLsfAndDerivs[0];
        } else {

            // Use the sub-window in the PSF sampler calculations if one is set
            modelPsfAndDerivs = subWindowUsed ? epsfSampler.getModelSamplesAndDerivatives(swsInfo,
                    subWindowALOffset, subWindowALLength) : epsfSampler.getModelSamplesAndDerivatives(swsInfo);
            modelPlsf = modelPsfAndDerivs[0];
        }

        if (USE_ELSF_MASK) {
            if (is1D) {
                elsfMask = elsfSampler.getModelMask(swsInfo);
            } else {
                elsfMask = subWindowUsed ? epsfSampler.getModelMask(swsInfo, subWindowALOffset,
                        subWindowALLength) : epsfSampler.getModelMask(swsInfo);
            }
        } else {
            // With the mask property off, initFields allocated elsfMask, so it exists to be
            // cleared here.
            Arrays.fill(elsfMask, false);
        }

        for (int sampleIndex = 0; sampleIndex < modelValues.length; sampleIndex++) {
            // With the mask in use, non-positive profile values are also treated as invalid.
            if (USE_ELSF_MASK && (modelPlsf[sampleIndex] <= 0)) {
                elsfMask[sampleIndex] = true;
            }
            // Negative profile values give NaN at first; without the mask they are then replaced
            // by the background alone.
            if (elsfMask[sampleIndex] || modelPlsf[sampleIndex] < 0) {
                modelValues[sampleIndex] = Double.NaN;
            } else {
                modelValues[sampleIndex] = modelPlsf[sampleIndex] * srcElectrons + background[sampleIndex];
            }
            if (!USE_ELSF_MASK && (modelPlsf[sampleIndex] < 0)) {
                modelValues[sampleIndex] = background[sampleIndex];
            }
        }

        if (withVariance) {
            double[] plsfVariance;
            if (is1D) {
                plsfVariance = elsfSampler.getModelVariance(swsInfo);
            } else {

                // Without a sub-window the whole AL extent, starting at 0, is passed.
                final int alOffset = subWindowUsed ? subWindowALOffset : 0;
                final int numAlSamplesSubWindow = subWindowUsed ? subWindowALLength : swsInfo
                        .getAlSamples();

                plsfVariance = epsfSampler.getModelVariance(swsInfo, alOffset, numAlSamplesSubWindow);

                // A null result from the sampler counts as zero calibration variance.
                if (plsfVariance == null) {
                    plsfVariance = new double[numSamples];
                }

                for (int i = 0; i < elsfMask.length; i++) {
                    if (elsfMask[i]) {
                        plsfVariance[i] = Double.NaN;
                    }
                }
            }
            for (int sampleIndex = 0; sampleIndex < modelValues.length; sampleIndex++) {
                // The base variance is the model value itself, so variance equals the expected
                // counts. Masked samples stay NaN.
                double var = modelValues[sampleIndex];
                if (includeCalibrationErrors) {
                    // Sampler variance is per unit flux, so it is scaled by the flux squared to be
                    // in electrons squared.
                    var += srcElectrons * srcElectrons * plsfVariance[sampleIndex];
                }
                modelVariance[sampleIndex] = var;
            }
        }
    }

    @Override
    public double[] getSampleModel() {
        return modelValues;
    }

    @Override
    public double[] getSampleModelVariance() {
        return modelVariance;
    }

    public ELSFSampler getELSFSampler() {
        return this.elsfSampler;
    }

    public EPSFSampler getEPSFSampler() {
        return this.epsfSampler;
    }

    /**
     * Fill in some fields, which are the same for all constructors
     */
    private void initFields() {
        // All per-sample arrays share this length, the full window size, even when a sub-window is
        // used.
        numSamples = swsInfo.getTotalSamples();
        background = new double[numSamples];
        // NaN until update() fills the model, so reading before update() shows no valid values.
        modelValues = ArrayUtil.fillArray(numSamples, Double.NaN);
        modelVariance = ArrayUtil.fillArray(numSamples, Double.NaN);
        // With the mask property on, elsfMask is taken from the sampler in update() instead.
        if (!USE_ELSF_MASK) {
            elsfMask = new boolean[numSamples];
        }
    }
}
