package gaia.cu5.caltools.elsf.algoimpl;

import gaia.cu1.tools.satellite.sws.CustomSwsInfo;
import gaia.cu1.tools.satellite.sws.SwsInfo;
import gaia.cu5.caltools.elsf.algo.ELSFSampler;
import gaia.cu5.caltools.elsf.dm.CalibrationUnit;
import gaia.cu5.caltools.elsf.dm.ElsfObservationKey;
import gaia.cu5.caltools.elsf.dmimpl.ElsfObservationKeyImpl;
import gaia.cu5.caltools.elsf.slc.dm.SignalLevelCorrections;
import gaia.cu5.caltools.elsf.slc.model.SlcModel;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * An implementation of the eLSF sampler for the Gaussian model (see
 * {@link ELSFGaussianSampler}), with SLC corrections.
 */
public class ELSFGaussianSlcSampler  implements ELSFSampler {

    /** Logger for this object */
    protected Logger logger = LoggerFactory.getLogger( ELSFGaussianSlcSampler.class );

    /** Standard error message for unsupported methods */
    private static final String METHOD_NOT_SUPPORTED = "Method is not supported by the " + ELSFGaussianSlcSampler.class.getSimpleName();

    /** The underlying Gaussian LSF sampler */
    private final ELSFGaussianSampler elsfSampler;

    /** The model with signal level corrections */
    private final SlcModel slcModel;

    /** Copy of the observation keys */
    protected ElsfObservationKey clampedObsKey;

    /**
     * Constructor.
     * @param slcp the object holding the signal level corrections.
     * @param obsKey the object holding the observation keys.
     * @param calUnit the enumeration identifying the individual calibration relation models.
     */
    public ELSFGaussianSlcSampler(SignalLevelCorrections slcp, ElsfObservationKey obsKey, CalibrationUnit calUnit) {

        // The wrapped sampler gets the caller's key directly, while this class keeps its own copy
        // through setObsKey.
        elsfSampler = new ELSFGaussianSampler(obsKey, calUnit);

        slcModel = new SlcModel(slcp);
        setObsKey(obsKey);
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
    public void setObsKey(ElsfObservationKey obsKey) {
        // A null key is ignored, so the previous copy stays in place rather than being cleared.
        if (obsKey != null) {
            clampedObsKey = new ElsfObservationKeyImpl(obsKey);
            elsfSampler.setObsKey(obsKey);
        }
    }



    @Override
    public String getModelName() {
        return "Gaussian AL LSF Sampler";
    }



    @Override
    public boolean getObsParamsAreClamped() {
        // No parameter clamping is applied
        return false;
    }



    @Override
    public ElsfObservationKey getClampedObsKey() {
        return clampedObsKey;
    }



    @Override
    public double[] computeValueAndFirstDerivative(double al, int pixPerSampleAl) {
        // This single-point form delegates to the array form, which always throws, so it throws as
        // well.
        double[][] tmp = computeValueAndFirstDerivative(new double[] { al }, pixPerSampleAl );
        return new double[] { tmp[0][0], tmp[1][0] };
    }



    @Override
    public double[][] computeValueAndFirstDerivative(double[] als, int pixPerSampleAl) {
        // Not implemented
        throw new UnsupportedOperationException(METHOD_NOT_SUPPORTED);
    }



    @Override
    public double[] computeValue(double[] als, int pixPerSampleAl) {
        // Not implemented
        throw new UnsupportedOperationException(METHOD_NOT_SUPPORTED);
    }



    @Override
    public double[][] computeCovariance(double[] als, int pixPerSampleAl) {
        // Not implemented
        throw new UnsupportedOperationException(METHOD_NOT_SUPPORTED);
    }



    @Override
    public double[] computeVariance(double[] als, int pixPerSampleAl) {
        // Not implemented
        throw new UnsupportedOperationException(METHOD_NOT_SUPPORTED);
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

        if (!getSlcEnabled()) {
            // With SLC disabled the Gaussian samples are returned as they are, with no enlargement
            // and no division by N.
            return elsfSampler.getModelSamplesAndDerivatives(swsInfo, alOffset, numAlSamplesSubWindow);
        }

        // Construct big SwsInfo (i.e. LSF is around the region of interest that will be corrected for charge redistribution)
        short numAlSwSamplesEnlarged = (short)(swsInfo.getAlSamples() + 2 * slcModel.getAlMargin());
        short numAcSwSamplesEnlarged = (short)(swsInfo.getAcSamples() + 2 * slcModel.getAcMargin());
        SwsInfo swsInfoEnlarged = new CustomSwsInfo(swsInfo, numAlSwSamplesEnlarged, numAcSwSamplesEnlarged);

        // Note: to simplify matters, this code does not allow to use the same SwsInfo defined above to sample over a subWindow.
        // Instead a user wanting to samples only along a subWindow should use a similar idea to what is done here, but
        // called the method getModelSamplesAndDerivatives() on the LSF model once the large SwsInfo has been set sampled and
        // then create another SwsInfo describing the subWindow relative to the active pixels of the large SwsInfo
        double[][] lsfLinear = elsfSampler.getModelSamplesAndDerivatives(swsInfoEnlarged, alOffset, numAlSamplesSubWindow + 2 * slcModel.getAlMargin());
        // N, the source electrons, divides every correction term, so a zero value gives infinities
        // or NaN in the output. The key is the copy kept by setObsKey, so a null key passed at
        // construction leaves it null and this throws.
        double srcElectrons = getClampedObsKey().getSrcElectrons();

        // Compute first and second derivative of Delta() model, and also correct for the derivative of Delta / N using first
        // derivative of LSF computed above (see general formula above)
        double[][] delta = slcModel.computeChargeRedistributionIncDerivs(lsfLinear, swsInfo, alOffset, numAlSamplesSubWindow, getClampedObsKey(), true, true);

        // Construct the outputs
        double[][] lsfNonLinear = new double[4][swsInfo.getTotalSamples()];
        for (int alSampleIdx = alOffset; alSampleIdx < alOffset + numAlSamplesSubWindow; alSampleIdx++) {
            for (int acSampleIdx = 0; acSampleIdx < swsInfo.getAcSamples(); acSampleIdx++) {

                // The nominal layout is AL-major: each AL sample holds getAcSamples() consecutive
                // AC entries.
                int sIdxNominal = alSampleIdx * swsInfo.getAcSamples() + acSampleIdx;
                // The enlarged window has getAcMargin() extra AC samples on each side and
                // getAlMargin() extra AL rows in front, so sample (al, ac) of the nominal window
                // is found at (al + alMargin, ac + acMargin). For example, with 12 AC samples and
                // margins of 2 the enlarged row is 16 wide, and nominal (3, 0) maps to (5 * 16) +
                // 2 = 82.
                int sIdxEnlarged = (alSampleIdx + slcModel.getAlMargin()) * swsInfoEnlarged.getAcSamples() + acSampleIdx + slcModel.getAcMargin();

                // Value
                lsfNonLinear[0][sIdxNominal] = lsfLinear[0][sIdxEnlarged] + delta[0][sIdxNominal] / srcElectrons;

                // First derivative
                lsfNonLinear[1][sIdxNominal] = lsfLinear[1][sIdxEnlarged] + delta[1][sIdxNominal] / srcElectrons;

                // Second derivative
                lsfNonLinear[2][sIdxNominal] = (delta[2][sIdxNominal] - delta[0][sIdxNominal] / srcElectrons) / srcElectrons;

                // spatial mask
                lsfNonLinear[3][sIdxNominal] = delta[3][sIdxNominal] / srcElectrons; // this effectively reduces the mask as soon as one pixel has been
                                                                                            // hit and the flux to N is < 1 for saturated targets.
            }
        }

        return lsfNonLinear;
    }



    @Override
    public double[] getModelSamples(SwsInfo swsInfo, int alOffset, int numAlSamplesSubWindow) {
        return getModelSamplesAndDerivatives(swsInfo, alOffset, numAlSamplesSubWindow)[0];
    }



    @Override
    public double[] getModelVariance(SwsInfo swsInfo) {
        // Not implemented
        throw new UnsupportedOperationException(METHOD_NOT_SUPPORTED);
    }



    @Override
    public double[] getModelVariance(SwsInfo swsInfo, int alOffset, int numAlSamplesSubWindow) {
        // Not implemented
        throw new UnsupportedOperationException(METHOD_NOT_SUPPORTED);
    }



    @Override
    public double[][] getModelCovariance(SwsInfo swsInfo) {
        // Not implemented
        throw new UnsupportedOperationException(METHOD_NOT_SUPPORTED);
    }



    @Override
    public double[][] getModelCovariance(SwsInfo swsInfo, int alOffset, int numAlSamplesSubWindow) {
        // Not implemented
        throw new UnsupportedOperationException(METHOD_NOT_SUPPORTED);
    }



    @Override
    public boolean[] getModelMask(SwsInfo swsInfo) {
        return getModelMask(swsInfo, 0, swsInfo.getAlSamples());
    }



    @Override
    public boolean[] getModelMask( SwsInfo swsInfo, int alOffset, int numAlSamplesSubWindow) {

        // All samples start masked; only those inside the AL sub-window are cleared to false. The
        // SLC state is not considered here.
        boolean[] mask = new boolean[swsInfo.getTotalSamples()];
        Arrays.fill(mask,  true);

        for (int alSampleIdx = alOffset; alSampleIdx < alOffset + numAlSamplesSubWindow; alSampleIdx++) {
            for (int acSampleIdx = 0; acSampleIdx < swsInfo.getAcSamples(); acSampleIdx++) {

                int sampleIdx = alSampleIdx * swsInfo.getAcSamples() + acSampleIdx;
                mask[sampleIdx] = false;
            }
        }

        return mask;
    }



    @Override
    public double getAlShift() {
        // No mean shift
        return 0;
    }



    /** Flag for enabling SLC */
    boolean slcEnabled = false;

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
