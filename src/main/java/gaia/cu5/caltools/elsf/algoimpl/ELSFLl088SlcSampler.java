package gaia.cu5.caltools.elsf.algoimpl;

import gaia.cu1.tools.satellite.sws.CustomSwsInfo;
import gaia.cu1.tools.satellite.sws.SwsInfo;
import gaia.cu5.caltools.elsf.algo.ELSFSampler;
import gaia.cu5.caltools.elsf.dm.CalibrationUnit;
import gaia.cu5.caltools.elsf.dm.ELSFCalibrationSet;
import gaia.cu5.caltools.elsf.dm.ElsfObservationKey;
import gaia.cu5.caltools.elsf.dmimpl.ElsfObservationKeyImpl;
import gaia.cu5.caltools.elsf.slc.model.SlcModel;
import gaia.cu5.caltools.elsf.util.ElsfSwsUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * An implementation of the eLSF sampler for the LL088 LSF model (see
 * {@link ELSFLl088Sampler}), with SLC model.
 * <p>
 * The LSF is obtained from an instance of sub-class of {@link ELSFSampler}.
 */
public class ELSFLl088SlcSampler  implements ELSFSampler {

    /** Logger for this object */
    protected static Logger logger = LoggerFactory.getLogger( ELSFLl088SlcSampler.class.getCanonicalName() );

    /** Standard error message for currently unimplemented methods */
    private static final String ERR_UNSUPPORTED = "Method not implemented for the " + ELSFLl088SlcSampler.class.getSimpleName();

    /** Standard error message for subsampling methods (these are not supported in this level of the model) */
    private static final String ERR_SAMPLING = "The LSF + SLC model is only defined at whole sample locations and cannot be arbitrarily subsampled; "
                                             + "please use the methods that accept " + SwsInfo.class.getSimpleName();

    /** The underlying LSF sampler without signal level corrections */
    private final ELSFSampler elsfSampler;

    /** The model with signal level corrections */
    private final SlcModel slcModel;

    /** Flag for enabling SLC */
    private boolean slcEnabled;

    /** Cached copy of observation keys */
    private ElsfObservationKey obsKeyCache;

    /**
     * Constructor.
     * @param elsfCalibrationSet the object holding the eLSF coefficients.
     * @param obsKey the object holding the observation keys.
     * @param calUnit the enumeration identifying the individual calibration relation models.
     */
    public ELSFLl088SlcSampler(ELSFCalibrationSet elsfCalibrationSet, ElsfObservationKey obsKey, CalibrationUnit calUnit) {

        // The wrapped sampler holds its own key, which is used for clamping; this class keeps a
        // separate unclamped copy for N.
        elsfSampler = new ELSFLl088Sampler(elsfCalibrationSet, obsKey, calUnit);

        slcModel = new SlcModel(elsfCalibrationSet.getSignalLevelCorrections());

        if (obsKey != null) {
            obsKeyCache = new ElsfObservationKeyImpl(obsKey);
        }

        // By default when running, we'll not use the SLC correction
        slcEnabled = false;
    }



    @Override
    public void setObsKey(ElsfObservationKey obsKey) {

        // Unlike the Gaussian variant, a null key clears the cache, after which any SLC-enabled
        // sampling fails when it reads N.
        if (obsKey == null) {
            obsKeyCache = null;
        }
        else {
            obsKeyCache = new ElsfObservationKeyImpl(obsKey);
        }

        // The wrapped sampler is updated too, so getClampedObsKey stays in step with the cached
        // key.
        elsfSampler.setObsKey(obsKey);
    }



    @Override
    public void setLocation(double location) {
        elsfSampler.setLocation(location);
    }



    @Override
    public double getLocation() {
        return elsfSampler.getLocation();
    }



    @Override
    public String getModelName() {
        return elsfSampler.getModelName() + ", including Signal Level Corrections";
    }



    @Override
    public boolean getObsParamsAreClamped() {
        return elsfSampler.getObsParamsAreClamped();
    }



    @Override
    public ElsfObservationKey getClampedObsKey() {
        return elsfSampler.getClampedObsKey();
    }



    @Override
    public double[] computeValueAndFirstDerivative(double al, int pixPerSampleAl) {
        // LSF + SLC is defined only on whole window samples, so evaluating at an arbitrary AL
        // position is refused.
        throw new UnsupportedOperationException(ERR_SAMPLING);
    }



    @Override
    public double[][] computeValueAndFirstDerivative(double[] als, int pixPerSampleAl) {
        throw new UnsupportedOperationException(ERR_SAMPLING);
    }



    @Override
    public double[] computeValue(double[] als, int pixPerSampleAl) {
        throw new UnsupportedOperationException(ERR_SAMPLING);
    }



    @Override
    public double[][] computeCovariance(double[] als, int pixPerSampleAl) {
        throw new UnsupportedOperationException(ERR_UNSUPPORTED);
    }



    @Override
    public double[] computeVariance(double[] als, int pixPerSampleAl) {
        throw new UnsupportedOperationException(ERR_UNSUPPORTED);
    }



    @Override
    public double[][] getModelSamplesAndDerivatives(SwsInfo swsInfo) {
        return getModelSamplesAndDerivatives(swsInfo, 0, swsInfo.getAlSamples());
    }



    @Override
    public double[] getModelSamples(SwsInfo swsInfo) {
        return getModelSamples(swsInfo, 0, swsInfo.getAlSamples());
    }



    @Override
    public double[][] getModelSamplesAndDerivatives(SwsInfo swsInfo, int alOffset, int numAlSamplesSubWindow) {

        //
        // The final LSF is computed based on
        // LSF_nonLinear(x) = LSF_linear(x) + Delta(x) / N
        // d/da LSF_nonLinear(x) = d/da LSF_linear(x) + Delta'(a) / N + Delta(a) * d/da N^-1
        //                       = d/da LSF_linear(x) + Delta'(a) / N - Delta(a) / N^2
        // d2/da2 LSF_nonLinear(x) = d2/da2 LSF_linear(x) + Delta''(a) / N - 2. Delta'(a) / N^2 + 2. Delta(a) / N^3
        //
        // To account for the fact that Delta depends on the neighbouring LSF samples, we actually work with an enlarged SwsInfo
        //

        ElsfSwsUtil.checkSubWindow(swsInfo, alOffset, numAlSamplesSubWindow);

        if (!getSlcEnabled()) {
            // With SLC disabled the output is exactly the wrapped LL088 sampler's output.
            return elsfSampler.getModelSamplesAndDerivatives(swsInfo, alOffset, numAlSamplesSubWindow);
        }

        // Construct big SwsInfo (i.e. LSF is around the region of interest that will be corrected for charge redistribution)
        short numAlSwSamplesEnlarged = (short)(swsInfo.getAlSamples() + 2 * slcModel.getAlMargin());
        short numAcSwSamplesEnlarged = (short)(swsInfo.getAcSamples() + 2 * slcModel.getAcMargin());
        SwsInfo swsInfoEnlarged = new CustomSwsInfo(swsInfo, numAlSwSamplesEnlarged, numAcSwSamplesEnlarged);

        // Note: to simplify matters, this code does not allow to use the same SwsInfo defined above to sample over a subWindow.
        // Instead a user wanting to sample only along a subWindow should use a similar idea to what is done here, but
        // called the method getModelSamplesAndDerivatives() on the LSF model once the large SwsInfo has been sampled and
        // then create another SwsInfo describing the subWindow relative to the active pixels of the large SwsInfo
        double[][] lsfLinear = elsfSampler.getModelSamplesAndDerivatives(swsInfoEnlarged, alOffset, numAlSamplesSubWindow + 2 * slcModel.getAlMargin());
        // N is read from this class's own cached copy, not from the wrapped sampler's clamped key,
        // so it may differ from getClampedObsKey(). A null key, which setObsKey allows, makes this
        // throw, and a zero N gives infinities or NaN.
        double srcElectrons = obsKeyCache.getSrcElectrons();

        // Compute first and second derivative of Delta() model, and also consider the derivative of Delta / N using the first
        // derivative of LSF computed above (see general formula above)
        double[][] delta = slcModel.computeChargeRedistributionIncDerivs(lsfLinear, swsInfo, alOffset, numAlSamplesSubWindow, obsKeyCache, true, true);

        // loop to populate the outputs
        double[][] lsfNonLinear = new double[4][swsInfo.getTotalSamples()];
        for (int alSampleIdx = alOffset; alSampleIdx < alOffset + numAlSamplesSubWindow; alSampleIdx++) {
            for (int acSampleIdx = 0; acSampleIdx < swsInfo.getAcSamples(); acSampleIdx++) {

                int sIdxNominal = alSampleIdx * swsInfo.getAcSamples() + acSampleIdx;
                // The enlarged window adds getAcMargin() AC samples on each side and getAlMargin()
                // AL rows in front, so nominal (al, ac) maps to (al + alMargin, ac + acMargin).
                // For example, with 12 AC samples and margins of 2, nominal (3, 0) maps to 5 * 16
                // + 2 = 82.
                int sIdxEnlarged = (alSampleIdx + slcModel.getAlMargin()) * swsInfoEnlarged.getAcSamples() + acSampleIdx + slcModel.getAcMargin();

                // Value
                lsfNonLinear[0][sIdxNominal] = lsfLinear[0][sIdxEnlarged] + delta[0][sIdxNominal] / srcElectrons;

                // First derivative
                lsfNonLinear[1][sIdxNominal] = lsfLinear[1][sIdxEnlarged] + delta[1][sIdxNominal] / srcElectrons;

                // Second derivative
                lsfNonLinear[2][sIdxNominal] = (delta[2][sIdxNominal] - delta[0][sIdxNominal] / srcElectrons) / srcElectrons;

                // spatial mask
                lsfNonLinear[3][sIdxNominal] = delta[3][sIdxNominal] / srcElectrons; // this effectively reduces the mask as soon as one pixel has been hit and the flux to N is < 1 for bright targets.
            }
        }

        return lsfNonLinear;
    }



    @Override
    public double[] getModelSamples(SwsInfo swsInfo, int alOffset, int numAlSamplesSubWindow) {
        ElsfSwsUtil.checkSubWindow(swsInfo, alOffset, numAlSamplesSubWindow);
        if (!getSlcEnabled()) {
            return elsfSampler.getModelSamples(swsInfo, alOffset, numAlSamplesSubWindow);
        }

        // Construct big SwsInfo (i.e. LSF is around the region of interest that will be corrected for charge redistribution)
        short numAlSwSamplesEnlarged = (short)(swsInfo.getAlSamples() + 2 * slcModel.getAlMargin());
        short numAcSwSamplesEnlarged = (short)(swsInfo.getAcSamples() + 2 * slcModel.getAcMargin());
        SwsInfo swsInfoEnlarged = new CustomSwsInfo(swsInfo, numAlSwSamplesEnlarged, numAcSwSamplesEnlarged);

        // Note: to simplify matters, this code does not allow to use the same SwsInfo defined above to sample over a subWindow.
        // Instead a user wanting to sample only along a subWindow should use a similar idea to what is done here, but
        // called the method getModelSamplesAndDerivatives() on the LSF model once the large SwsInfo has been sampled and
        // then create another SwsInfo describing the subWindow relative to the active pixels of the large SwsInfo
        double[] lsfLinear = elsfSampler.getModelSamples(swsInfoEnlarged, alOffset, numAlSamplesSubWindow + 2 * slcModel.getAlMargin());
        double srcElectrons = obsKeyCache.getSrcElectrons();

        // Charge redistribution of the values only, without derivatives
        double[] delta = slcModel.computeChargeRedistributionIncDerivs(new double[][] {lsfLinear}, swsInfo, alOffset, numAlSamplesSubWindow, obsKeyCache, false, false)[0];

        // loop to populate the outputs
        double[] lsfNonLinear = new double[swsInfo.getTotalSamples()];
        for (int alSampleIdx = alOffset; alSampleIdx < alOffset + numAlSamplesSubWindow; alSampleIdx++) {
            for (int acSampleIdx = 0; acSampleIdx < swsInfo.getAcSamples(); acSampleIdx++) {

                int sIdxNominal = alSampleIdx * swsInfo.getAcSamples() + acSampleIdx;
                // Same mapping as in getModelSamplesAndDerivatives; the two loops must stay
                // consistent so that values match row 0 of that method.
                int sIdxEnlarged = (alSampleIdx + slcModel.getAlMargin()) * swsInfoEnlarged.getAcSamples() + acSampleIdx + slcModel.getAcMargin();

                // Value
                lsfNonLinear[sIdxNominal] = lsfLinear[sIdxEnlarged] + delta[sIdxNominal] / srcElectrons;
            }
        }

        return lsfNonLinear;
    }



    @Override
    public double[] getModelVariance(SwsInfo swsInfo) {
        throw new UnsupportedOperationException(ERR_UNSUPPORTED);
    }



    @Override
    public double[] getModelVariance(SwsInfo swsInfo, int alOffset, int numAlSamplesSubWindow) {
        throw new UnsupportedOperationException(ERR_UNSUPPORTED);
    }



    @Override
    public double[][] getModelCovariance(SwsInfo swsInfo) {
        throw new UnsupportedOperationException(ERR_UNSUPPORTED);
    }



    @Override
    public double[][] getModelCovariance(SwsInfo swsInfo, int alOffset, int numAlSamplesSubWindow) {
        throw new UnsupportedOperationException(ERR_UNSUPPORTED);
    }



    @Override
    public boolean[] getModelMask(SwsInfo swsInfo) {
        return getModelMask(swsInfo, 0, swsInfo.getAlSamples());
    }



    @Override
    public boolean[] getModelMask( SwsInfo swsInfo, int alOffset, int numAlSamplesSubWindow) {
        // The mask comes from the LL088 sampler whether or not SLC is enabled.
        return elsfSampler.getModelMask(swsInfo, alOffset, numAlSamplesSubWindow);
    }



    @Override
    public double getAlShift() {
        return elsfSampler.getAlShift();
    }



    @Override
    public void setSlcEnabled(boolean slcEnabled) {
        this.slcEnabled = slcEnabled;

    }



    @Override
    public boolean getSlcEnabled() {
        return slcEnabled;
    }



    @Override
    public boolean hasSlc() {
        return true;
    }
}
