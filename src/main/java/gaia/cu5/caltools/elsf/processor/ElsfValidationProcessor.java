package gaia.cu5.caltools.elsf.processor;

import gaia.cu1.params.BasicParam;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.satellite.sws.SwsInfo;
import gaia.cu1.tools.satellite.telemetry.GMag;
import gaia.cu1.tools.util.props.PropertyLoader;
import gaia.cu5.caltools.elsf.algo.ELSFSampler;
import gaia.cu5.caltools.elsf.algo.EPSFSampler;
import gaia.cu5.caltools.elsf.dm.CalibrationUnit;
import gaia.cu5.caltools.elsf.dm.ELSFCalibrator;
import gaia.cu5.caltools.elsf.dm.ElsfObservationKey;
import gaia.cu5.caltools.elsf.dm.ElsfSolutionKey;
import gaia.cu5.caltools.elsf.dm.ElsfValidationJob;
import gaia.cu5.caltools.elsf.dmimpl.ElsfObservationKeyImpl;
import gaia.cu5.caltools.elsf.factory.ElsfFactory;
import gaia.cu5.caltools.elsf.manager.ElsfManager;
import gaia.cu5.caltools.elsf.util.CalibrationUnitUtil;
import gaia.cu5.caltools.elsf.util.CalibratorUtil;
import gaia.cu5.caltools.elsf.util.ELSFUtil;
import gaia.cu5.caltools.elsf.util.NativeAcRateUtil;
import gaia.cu5.caltools.elsf.util.WindowCenteringOffsetsUtil;
import gaia.cu5.caltools.elsf.val.dm.ElsfCalibratorValidationResult;
import gaia.cu5.caltools.elsf.val.dm.ElsfValidationResult;
import gaia.cu5.caltools.elsf.val.util.ElsfValidationUtil;
import gaia.cu5.caltools.util.ArrayUtil;
import gaia.cu5.caltools.util.cdb.RangedSwsManager;
import gaia.cu5.caltools.util.cdb.SwsKey;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

import org.apache.commons.lang.math.LongRange;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Validation tool comparing LSF/PSF models against the ELSF calibrators of each calibration unit.
 * 
 */
public class ElsfValidationProcessor {

    /**
     * Output comparison data classes. Bookkeeping to hold validation statistics gathered over each calibrator involved
     * in a validation job.
     * 
     */
    private static class LsfPsfErrStatsSet {
        /**
         * Per-sample absolute residuals (observed minus model), pooled over every unmasked sample
         * of every calibrator in the job.
         */
        final List<Double> rErrDist = new LinkedList<Double>();
        /**
         * Per-sample relative residuals, (observed - model) / model; a zero model sample gives an
         * infinite or NaN entry.
         */
        final List<Double> rrErrDist = new LinkedList<Double>();
        /**
         * One summed absolute residual per calibrator, not one per sample.
         */
        final List<Double> sadErrDist = new LinkedList<Double>();
        /**
         * Core lists take only samples reached before the accumulated model flux reaches the core
         * threshold.
         */
        final List<Double> rErrCoreDist = new LinkedList<Double>();
        final List<Double> rrErrCoreDist = new LinkedList<Double>();
        final List<Double> sadErrCoreDist = new LinkedList<Double>();
        /**
         * Running sum of the per-calibrator chi-squared values, added by the caller after each
         * computeStats call.
         */
        double chiSquared = 0;
    }

    protected static final Logger LOGGER = LoggerFactory.getLogger(ElsfValidationProcessor.class);

    /**
     * Percentiles reported for every error distribution: lower tail, median and upper tail.
     */
    private static final double[] PERCENTILES = { 5, 50, 95 };

    /**
     * Global property read during sampler construction; it is switched on only around the
     * constrained sampler lookups, so every other lookup sees it off.
     */
    private static final String ELSF_CONSTRAINTS_PROP_NAME = "gaia.cu5.caltools.elsf.applyLsfPsfCalibrationConstraints";

    private final ElsfManager elsfManager;

    private final RangedSwsManager swsManager;

    private final Map<CalibrationUnit, List<ELSFCalibrator>> elsfCalsByCalUnit;

    private final LongRange obmtRange;

    /**
     * Constructor. Builds ELSF/EPSF model propagators appropriate for the supplied set of ELSF calibration libraries.
     * 
     * @param job
     *            Validation job for which calibration CUs and ELSF calibrators to use, as well as relevant libraries and
     *            time span of the validation will be retrieved
     * @throws GaiaException
     *             if the relevant ELSF libraries cannot be retrieved from the factory
     */
    public ElsfValidationProcessor(ElsfValidationJob job) throws GaiaException {
        obmtRange = job.getObmtRange();
        elsfCalsByCalUnit = job.getElsfCalibrators();
        elsfManager = ElsfFactory.getNewElsfManager(job.getElsfLibs());
        // The SWS lookup is limited to the job time span; later queries use the start of that
        // span.
        swsManager = new RangedSwsManager(obmtRange.getMinimumLong(), obmtRange.getMaximumLong());
    }

    /**
     * Runs the validation tool for the supplied {@link CalibrationUnit} over the whole of the time range supplied in
     * the {@link ElsfValidationJob} at construction time.
     * 
     * @param calUnit
     *            {@link CalibrationUnit} to validate
     * @return {@link ElsfValidationResult} over the time range supplied initially.
     * @throws GaiaException
     *             if a problem arises retrieving ELSF libraries applicable over the time range
     */
    public ElsfValidationResult getElsfValidationResult(CalibrationUnit calUnit) throws GaiaException {

        ElsfValidationResult elsfValRes = new ElsfValidationResult(calUnit, obmtRange);

        ElsfSolutionKey solKey = CalibrationUnitUtil.getElsfSolutionKey(calUnit);

        // Determine if the calibration unit uses the 1D or 2D model - get the
        // reference samples in the process
        final boolean isNarrow = calUnit.getSelCcdStrip().isAf1() && calUnit.getSelWinClass() > 0;
        final boolean isWide = !isNarrow;
        final SwsKey swsKey = new SwsKey(calUnit.getSelCcdRow(), calUnit.getSelCcdStrip(), calUnit.getSelFov(), calUnit
                .getSelWinClass(), isWide);
        // The sample scheme is taken at the start of the range and assumed to hold over the whole
        // range.
        final SwsInfo swsInfo = swsManager.getSwsInfo(swsKey, obmtRange.getMinimumLong());

        ELSFSampler elsfSampler = null;
        EPSFSampler epsfSampler = null;
        try {
            if (swsInfo.is1D()) {
                elsfSampler = elsfManager.getAlongScanLSF(solKey, getRefObsKey(calUnit, obmtRange.getMinimumLong()),
                        obmtRange.getMinimumLong());
            } else {
                epsfSampler = elsfManager.getPSF(solKey, getRefObsKey(calUnit, obmtRange.getMinimumLong()),
                        obmtRange.getMinimumLong());
            }
        } catch (final GaiaException ge) {

            // No ELSF to use for this calibration unit
            LOGGER.warn("Failed to get LSF/PSF sampler for " + calUnit.toString(), ge);
            // With no nominal sampler the result keeps only the unit and range, with no stats and
            // no shifts.
            return elsfValRes;
        }

        // get the samplers for the reference calibrator with the calibration
        // constraints applied
        PropertyLoader.setProperty(ELSF_CONSTRAINTS_PROP_NAME, Boolean.TRUE.toString());

        ELSFSampler elsfSamplerCon = null;
        EPSFSampler epsfSamplerCon = null;
        // Constrained lookup failures are not caught here, unlike the nominal lookup above; they
        // propagate to the caller.
        if (swsInfo.is1D()) {
            elsfSamplerCon = elsfManager.getAlongScanLSF(solKey, getRefObsKey(calUnit, obmtRange.getMinimumLong()),
                    obmtRange.getMinimumLong());
            // a-l (spatial) shift to be applied to the reference calibrator
            // model (from the nominal reference location using the nominal
            // ELSF)
            // to emulate the model at calibration time
            elsfValRes.setAlShift(elsfSamplerCon.getAlShift());
        } else {
            epsfSamplerCon = elsfManager.getPSF(solKey, getRefObsKey(calUnit, obmtRange.getMinimumLong()),
                    obmtRange.getMinimumLong());
            // same point as above (al only) but extended to two dimensions
            elsfValRes.setAlShift(epsfSamplerCon.getAlAcShifts()[0]);
            elsfValRes.setAcShift(epsfSamplerCon.getAlAcShifts()[1]);
        }

        // switch the calibration constraints off again
        PropertyLoader.setProperty(ELSF_CONSTRAINTS_PROP_NAME, Boolean.FALSE.toString());

        // get the threshold for core flux
        final double coreFluxThreshold = PropertyLoader
                .getPropertyAsDouble("gaia.cu5.caltools.elsf.processor.ElsfValidationProcessor.coreFluxThreshold");

        // model covariance and samples
        double[][] refCovar = null;
        double[] refModel = null;

        // initialize assuming scanning mode CU - full model (SM windows are
        // handled differently)
        int alOffset = 0;
        int numAlSamplesSubWindow = swsInfo.getAlSamples();

        if (swsInfo.is1D()) {
            refCovar = elsfSampler.getModelCovariance(swsInfo);
            refModel = elsfSampler.getModelSamples(swsInfo);
        } else {

            if (calUnit.getSelCcdStrip().isSm()) {
                // for SM CU access the model with a sub window; the data to be
                // fed
                // into the model will be validated within a given range in
                // SM window position; this range is register by the 'centre'
                // (SM window numbering in a centered position by definition)
                // window
                // and it is expressed in TDI1 pixels
                final int smAlValidRange = PropertyLoader
                        .getPropertyAsInt("gaia.cu5.caltools.elsf.algo.EPSFSampler.smAlValidRange");
                // Integer division: e.g. a valid range of 12 TDI1 pixels with 2-pixel samples
                // gives 6 AL samples; any remainder pixels are dropped.
                numAlSamplesSubWindow = smAlValidRange / swsInfo.getAlSampleSize();
                // center the sub-window within the window;
                // note that we assume the same TDI height for all SM windows
                final int alOffsetTdi1 = (swsInfo.getAlPixels() - smAlValidRange) / 2;
                alOffset = alOffsetTdi1 / swsInfo.getAlSampleSize();
            }

            refCovar = epsfSampler.getModelCovariance(swsInfo, alOffset, numAlSamplesSubWindow);
            refModel = epsfSampler.getModelSamples(swsInfo, alOffset, numAlSamplesSubWindow);
        }

        // Sums all returned samples; for SM this is the sub-window only, since the model was asked
        // for that span.
        elsfValRes.setEef(ArrayUtil.sum(refModel));

        double trace = 0;
        // Samples are stored AL-major: index = al * acSamples + ac, so only the sub-window rows
        // are visited.
        for (int alSampleIdx = alOffset; alSampleIdx < alOffset + numAlSamplesSubWindow; alSampleIdx++) {
            for (int acSampleIdx = 0; acSampleIdx < swsInfo.getAcSamples(); acSampleIdx++) {
                int sampleIdx = alSampleIdx * swsInfo.getAcSamples() + acSampleIdx;
                trace += refCovar[sampleIdx][sampleIdx];
            }
        }
        // Square root of the summed diagonal variances, i.e. the quadrature sum of the per-sample
        // model errors.
        trace = Math.sqrt(trace);

        // A zero trace would make every per-sample SNR a division by zero, so the core SNR is
        // skipped and NaN is recorded.
        if (trace != 0) {
            NavigableMap<Double, double[]> samplesByModelFlux = new TreeMap<Double, double[]>();

            for (int alSampleIdx = alOffset; alSampleIdx < alOffset + numAlSamplesSubWindow; alSampleIdx++) {
                for (int acSampleIdx = 0; acSampleIdx < swsInfo.getAcSamples(); acSampleIdx++) {
                    int sampleIdx = alSampleIdx * swsInfo.getAcSamples() + acSampleIdx;
                    double signal = refModel[sampleIdx];
                    double snr = refModel[sampleIdx] / Math.sqrt(refCovar[sampleIdx][sampleIdx]);
                    // Keyed by model flux: samples with equal flux overwrite each other, so only
                    // one SNR per distinct flux value is kept.
                    samplesByModelFlux.put(signal, new double[] { snr });
                }
            }

            // cumulate fluxes and get the SNR for the samples in the "core" of
            // the model
            double accumulatedFlux = 0;
            List<Double> snPerSample = new ArrayList<Double>();
            // Brightest samples first; the sample that pushes the total above the threshold is
            // still included before stopping.
            for (Map.Entry<Double, double[]> entry : samplesByModelFlux.descendingMap().entrySet()) {
                double flux = entry.getKey();
                double[] stats = entry.getValue();
                accumulatedFlux += flux;
                snPerSample.add(stats[0]);
                if (accumulatedFlux > coreFluxThreshold) {
                    break;
                }
            }
            double[] refSnPerSampleCore = new double[snPerSample.size()];
            for (int i = 0; i < snPerSample.size(); i++) {
                refSnPerSampleCore[i] = snPerSample.get(i);
            }

            elsfValRes.setRefCovSqrtTrace(trace);
            elsfValRes.setRefSnPerSampleCore(refSnPerSampleCore);
        } else {
            elsfValRes.setRefCovSqrtTrace(Double.NaN);
            elsfValRes.setRefSnPerSampleCore(new double[0]);
        }

        List<ELSFCalibrator> elsfCals = elsfCalsByCalUnit.get(calUnit);
        // Without calibrators the result carries only the reference model figures; all
        // percentiles, chi-squared and N stay unset.
        if (elsfCals == null || elsfCals.isEmpty()) {
            return elsfValRes;
        }

        int n = 0;
        LsfPsfErrStatsSet stats = new LsfPsfErrStatsSet();
        LsfPsfErrStatsSet statsCon = new LsfPsfErrStatsSet();
        List<ElsfCalibratorValidationResult> elsfCalValRes = new LinkedList<ElsfCalibratorValidationResult>();

        for (ELSFCalibrator elsfCal : elsfCals) {

            // Nominal model at the calibrator location, without shifts; the constrained model
            // below adds the reference shifts.
            double[] model = getModel(elsfCal, swsInfo, elsfSampler, epsfSampler, false);
            double[] modelCon = getModel(elsfCal, swsInfo, elsfSamplerCon, epsfSamplerCon, true);

            // compute statistics for nominal and constrained model
            double[] data = computeStats(stats, elsfCal, model, coreFluxThreshold);
            double[] dataCon = computeStats(statsCon, elsfCal, modelCon, coreFluxThreshold);

            stats.chiSquared += data[0];
            statsCon.chiSquared += dataCon[0];

            // Keeps the nominal sum of absolute deviations, the nominal goodness of fit and the
            // constrained goodness of fit, narrowed to float.
            elsfCalValRes.add(new ElsfCalibratorValidationResult((float) data[1], (float) data[2],
                    (float) dataCon[2], elsfCal.getWaveNumber(), elsfCal.getAcRate(), elsfCal.getGMagnitude(), elsfCal
                            .getWinAcPosition(), elsfCal.getAlLocation(), elsfCal.getAcLocation()));

            // N counts unmasked samples over all calibrators; it is the same for the nominal and
            // constrained stats.
            for (boolean mask : elsfCal.getSampleMask()) {
                if (mask) {
                    n++;
                }
            }
        }

        elsfValRes.setElsfCalibratorValidationResults(elsfCalValRes);

        // nominal calibration; embed stats data
        elsfValRes.setReconstructionErrorPercentiles(ElsfValidationUtil.getPercentiles(stats.rErrDist, PERCENTILES));
        elsfValRes.setRelReconstructionErrorPercentiles(ElsfValidationUtil.getPercentiles(stats.rrErrDist, PERCENTILES));
        elsfValRes.setReconstructionErrorCorePercentiles(ElsfValidationUtil.getPercentiles(stats.rErrCoreDist,
                PERCENTILES));
        elsfValRes.setRelReconstructionErrorCorePercentiles(ElsfValidationUtil.getPercentiles(stats.rrErrCoreDist,
                PERCENTILES));
        elsfValRes.setSadPercentiles(ElsfValidationUtil.getPercentiles(stats.sadErrDist, PERCENTILES));
        elsfValRes.setSadCorePercentiles(ElsfValidationUtil.getPercentiles(stats.sadErrCoreDist, PERCENTILES));
        elsfValRes.setChiSquared(stats.chiSquared);

        // constrained calibration; embed stats data
        elsfValRes
                .setReconstructionErrorPercentilesCon(ElsfValidationUtil.getPercentiles(statsCon.rErrDist, PERCENTILES));
        elsfValRes.setRelReconstructionErrorPercentilesCon(ElsfValidationUtil.getPercentiles(statsCon.rrErrDist,
                PERCENTILES));
        elsfValRes.setReconstructionErrorCorePercentilesCon(ElsfValidationUtil.getPercentiles(statsCon.rErrCoreDist,
                PERCENTILES));
        elsfValRes.setRelReconstructionErrorCorePercentilesCon(ElsfValidationUtil.getPercentiles(statsCon.rrErrCoreDist,
                PERCENTILES));
        elsfValRes.setSadPercentilesCon(ElsfValidationUtil.getPercentiles(statsCon.sadErrDist, PERCENTILES));
        elsfValRes.setSadCorePercentilesCon(ElsfValidationUtil.getPercentiles(statsCon.sadErrCoreDist, PERCENTILES));
        elsfValRes.setChiSquaredCon(statsCon.chiSquared);

        // number of samples used to evaluate all the stats values
        elsfValRes.setN(n);
        return elsfValRes;
    }

    /**
     * Computes statistics for the result of a validation processing step for a given {@link ELSFCalibrator} and the
     * model evaluated at its position and pixel samples.
     * 
     * @param statsSet
     *            accumulation of statistics across the samples
     * @param elsfCal
     *            the {@link ELSFCalibrator} being processed
     * @param model
     *            vector of model samples for the corresponding sample locations of the supplied calibrator
     * @param coreFluxThreshold
     *            amount of flux within the model core
     * @return array of statistics values for a single calibrator and a supplied model
     */
    private static double[] computeStats(final LsfPsfErrStatsSet statsSet, ELSFCalibrator elsfCal, double[] model,
            double coreFluxThreshold) {

        // sort samples by model flux
        NavigableMap<Double, double[]> samplesByModelFlux = new TreeMap<Double, double[]>();
        // The model array must be at least as long as the calibrator samples, index for index.
        for (int sIdx = 0; sIdx < elsfCal.getSamples().length; sIdx++) {
            final double comp = model[sIdx];
            if (!elsfCal.getSampleMask()[sIdx]) {
                // bad sample
                samplesByModelFlux.put(comp, null);
            } else {
                final double obs = elsfCal.getSamples()[sIdx];
                final double err = elsfCal.getSampleErrors()[sIdx];
                // Normalised residual; a zero sample error gives an infinite or NaN value.
                final double oce = (obs - comp) / err;
                final double oc = obs - comp;
                final double occ = (obs - comp) / comp;
                samplesByModelFlux.put(comp, new double[] { oc, occ, oce });
            }
        }

        double accumulatedFlux = 0;
        double chiSquared = 0;
        double gof = 0;
        int n = 0;

        double sad = 0;
        double sadCore = 0;

        // Descending flux order: the core test uses the flux accumulated before this sample, so
        // the brightest sample is always core, unlike the reference loop, which stops after
        // passing the threshold.
        for (Map.Entry<Double, double[]> entry : samplesByModelFlux.descendingMap().entrySet()) {
            final double flux = entry.getKey();
            final double[] stats = entry.getValue();
            if (stats != null) {
                final double oc = stats[0];
                final double occ = stats[1];
                final double oce = stats[2];
                statsSet.rErrDist.add(oc);
                statsSet.rrErrDist.add(occ);
                sad += Math.abs(oc);
                gof += oce * oce;
                n++;
                chiSquared += oce * oce;
                if (accumulatedFlux < coreFluxThreshold) {
                    // a sample belonging to the core
                    statsSet.rErrCoreDist.add(oc);
                    statsSet.rrErrCoreDist.add(occ);
                    sadCore += Math.abs(oc);
                }
            }

            accumulatedFlux += flux;
        }
        // With no unmasked samples n is 0 and the goodness of fit becomes NaN.
        gof /= n;
        statsSet.sadErrDist.add(sad);
        statsSet.sadErrCoreDist.add(sadCore);

        // Order: chi-squared, sum of absolute deviations, reduced chi-squared, core sum of
        // absolute deviations. The caller relies on indices 0 to 2.
        return new double[] { chiSquared, sad, gof, sadCore };
    }

    /**
     * Builds an ElsfObservationKey used to access the job ELSF library for retrieving an LSF/PSF model sampler to use
     * for reference model evaluation.
     * 
     * @param calUnit
     *            calibration unit of the reference observation
     * @param obmtNs
     *            OBMT [ns] of the reference observation
     * @return the reference observation key
     * @throws GaiaException
     *             if the native AC rate or the AC centering offset cannot be obtained
     */
    private static ElsfObservationKey getRefObsKey(CalibrationUnit calUnit, final long obmtNs) throws GaiaException {

        final double nativeAcRate = NativeAcRateUtil.getNativeAcRate(calUnit.getSelFov(), calUnit.getSelCcdRow(),
                calUnit.getSelCcdStrip());

        ElsfObservationKey initObsKey = new ElsfObservationKeyImpl();
        // images away from window edges - for
        // simplicity
        initObsKey.setWinAcPos((short) 1000);
        initObsKey.setAcRate(nativeAcRate);
        initObsKey.setAlRate(ELSFUtil.TDI1_PER_SECOND);
        // far from the last charge injection
        initObsKey.setDistToLastCi((short) 1000);

        // source of G = 15 mag
        initObsKey.setSrcElectrons(GMag.getGFluxWithNominalGpdbZeroPoint((double) 15)
                * calUnit.getSelGate().getIntegrationTimeAsSecs());
        initObsKey.setWaveNumber(BasicParam.Mission.WAVENUMBER_EFFECTIVE_DEFAULT);
        // an (close to) an empty field
        initObsKey.setBackground(10.0);
        // The source AC location is the window centering offset at the reference time.
        initObsKey.setSrcAcLoc(WindowCenteringOffsetsUtil.getAcCenteringOffset(calUnit.getSelFov(), calUnit
                .getSelCcdRow(), calUnit.getSelCcdStrip(), obmtNs));

        return initObsKey;
    }

    /**
     * Get the model for an {@link ELSFCalibrator}.
     * 
     * @param elsfCal
     *            calibrator to model
     * @param swsInfo
     *            sample scheme of the calibration unit
     * @param elsfSampler
     *            1D sampler, used for 1D sample schemes
     * @param epsfSampler
     *            2D sampler, used for 2D sample schemes
     * @param alAcShiftCorrection
     *            <code>true</code> to use a location shift computed during the model evaluation for the reference model
     * @return the model samples
     * @throws GaiaException
     *             if the 1D model cannot be evaluated
     */
    private static double[] getModel(final ELSFCalibrator elsfCal, final SwsInfo swsInfo,
            final ELSFSampler elsfSampler, final EPSFSampler epsfSampler, final boolean alAcShiftCorrection)
            throws GaiaException {

        double[] model;

        if (swsInfo.is1D()) {
            model = getModelLsf(elsfCal, swsInfo, elsfSampler, alAcShiftCorrection);
        } else {
            model = getModelPsf(elsfCal, swsInfo, epsfSampler, alAcShiftCorrection);
        }

        return model;
    }

    /**
     * Get one dimensional model.
     * 
     * @param elsfCal
     *            calibrator to model
     * @param swsInfo
     *            sample scheme of the calibration unit
     * @param elsfSampler
     *            1D sampler
     * @param alShiftCorrection
     *            <code>true</code> to apply the sampler AL shift
     * @return the model samples
     * @throws GaiaException
     *             if the model cannot be evaluated
     */
    private static double[] getModelLsf(final ELSFCalibrator elsfCal, final SwsInfo swsInfo,
            final ELSFSampler elsfSampler, final boolean alShiftCorrection) throws GaiaException {

        ElsfObservationKey obsKey = CalibratorUtil.getElsfObservationKey(elsfCal);
        // Sets state on the shared sampler; each calibrator overwrites the key and location of the
        // previous one.
        elsfSampler.setObsKey(obsKey);

        double alLoc = elsfCal.getAlLocation();
        if (alShiftCorrection) {
            // The shift is read after the calibrator key is set, so it reflects that key.
            alLoc += elsfSampler.getAlShift();
        }
        elsfSampler.setLocation(alLoc);
        return elsfSampler.getModelSamples(swsInfo);
    }

    /**
     * Get two dimensional model.
     * 
     * @param elsfCal
     *            calibrator to model
     * @param swsInfo
     *            sample scheme of the calibration unit
     * @param epsfSampler
     *            2D sampler
     * @param alAcShiftCorrection
     *            <code>true</code> to apply the sampler AL/AC shifts
     * @return the model samples
     */
    private static double[] getModelPsf(final ELSFCalibrator elsfCal, final SwsInfo swsInfo,
            final EPSFSampler epsfSampler, final boolean alAcShiftCorrection) {

        ElsfObservationKey obsKey = CalibratorUtil.getElsfObservationKey(elsfCal);
        epsfSampler.setObsKey(obsKey);

        double alLoc = elsfCal.getAlLocation();
        double acLoc = elsfCal.getAcLocation();

        if (alAcShiftCorrection) {
            // Index 0 is the AL shift, index 1 the AC shift.
            double[] alAcShifts = epsfSampler.getAlAcShifts();
            alLoc += alAcShifts[0];
            acLoc += alAcShifts[1];
        }

        epsfSampler.setALLocation(alLoc);
        epsfSampler.setACLocation(acLoc);

        // Always evaluates the full window, unlike the reference model, which uses a sub-window
        // for SM.
        return epsfSampler.getModelSamples(swsInfo);
    }
}
