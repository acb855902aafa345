package gaia.cu5.caltools.biasnonuniformity.algoimpl.model03;

import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.Calibrator;
import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.CommonBaselineParam02;
import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.DeviceParam03;
import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.FlushParam02;
import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.GlitchParam02;
import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.IntraTdiPhaseAnomalyParam03;
import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dmimpl.DeviceParam03Impl;
import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dmimpl.IntraTdiPhaseAnomalyParam03Impl;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu5.caltools.bias.handler.BiasRecordHandler;
import gaia.cu5.caltools.biasnonuniformity.algo.model03.ItpaLutGenerator03;
import gaia.cu5.caltools.biasnonuniformity.comparator.CalibratorSequenceComparator;
import gaia.cu5.caltools.biasnonuniformity.util.BiasNonUniformityDefaultUtils;
import gaia.cu5.caltools.biasnonuniformity.util.BiasNonUniformityModel03CloneUtils;
import gaia.cu5.caltools.biasnonuniformity.util.BiasNonUniformityUtils;
import gaia.cu5.caltools.infra.dataset.Device;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Model 03 generator of the intra-TDI-phase-anomaly (ITPA) look-up table of one calibrator batch.
 * <p>
 * The LUT holds what the fitted common-baseline, glitch and flush models leave unexplained, as a
 * function of the readout start time of a sample within the TDI period, so that
 * {@link BiasNUCalculatorModel03Impl} (which adds the LUT entry of each sample to those models)
 * reproduces the calibrators. For every calibrator the residual is its signal, less the batch
 * prescan level and less the model offset that the calculator predicts for its readout sequence
 * from the given parameters; the residuals are gathered by
 * {@link BiasNonUniformityUtils#makeItpaLutIndex(int, gaia.cu1.tools.satellite.definitions.INSTRUMENT)}
 * into a LUT of {@link BiasNonUniformityUtils#getMaxItpaLutSize} entries, where each entry is the
 * sample-count weighted, sigma-clipped mean of its residuals and its error that of the mean.
 * Entries that no calibrator reaches stay 0, which readers take as "no data".
 * </p>
 * <p>
 * AF1 gets a parameter object without LUTs. A batch from which no residual can be formed takes the
 * LUT of the same device in the reversion library, if any, and otherwise a LUT of zeros.
 * </p>
 */
public class ItpaLutGenerator03Impl extends ItpaLutGenerator03 {

    private static final Logger LOGGER = LoggerFactory.getLogger(ItpaLutGenerator03Impl.class);

    /** Model id of the LUTs built here. */
    private static final byte MODEL_ID = 3;

    /** Residuals further than this many (scaled) standard deviations from the mean of their LUT entry are dropped. */
    private static final double K_SIGMA = 3.0;

    /** Most clipping passes over the residuals of one LUT entry. */
    private static final int MAX_CLIP_PASSES = 10;

    /**
     * Builds the generator; its inputs are given through the setters of the base class.
     */
    public ItpaLutGenerator03Impl() {
        super();
    }

    @Override
    public void invoke() throws GaiaException {
        // Whatever happens below, a parameter object is held afterwards.
        itpaLutParameter = new IntraTdiPhaseAnomalyParam03Impl(MODEL_ID, null, null);
        // Device and instrument come from the batch, so every batch may be of a different device.
        ccdRow = CCD_ROW.getCcdRow(calibratorBatch.getCcdRow());
        ccdStrip = CCD_STRIP.getCcdStrip(calibratorBatch.getCcdStrip());
        instrument = ccdStrip.getInstrument(ccdRow);
        device = Device.of(ccdRow, ccdStrip);
        isRvsLowRes = BiasNonUniformityUtils.getModeFlag(instrument, calibratorBatch.getBinningAl());

        // AF1 has no ITPA LUT (BiasNULibraryValidator requires both LUTs to be null there).
        if (ccdStrip.isAf1()) {
            return;
        }

        // The LUT size depends on the instrument and, for RVS, on the low-resolution mode.
        final int lutSize = BiasNonUniformityUtils.getMaxItpaLutSize(instrument, isRvsLowRes);
        final List<List<CalibratorSampleInfo>> samplesByLutIndex = new ArrayList<>(lutSize);
        for (int i = 0; i < lutSize; i++) {
            samplesByLutIndex.add(new ArrayList<CalibratorSampleInfo>());
        }
        // Must run before the clipping: it sets measuredTotalDetectionNoiseLsb, which
        // getClippedMeanAndError reads.
        final int numSamples = collectResiduals(samplesByLutIndex);

        if (numSamples == 0) {
            itpaLutParameter = getLutWithoutData(lutSize);
            return;
        }

        final float[] lut = new float[lutSize];
        final float[] errorLut = new float[lutSize];
        for (int i = 0; i < lutSize; i++) {
            // Entries without residuals keep 0 for value and error; an empty list would also give
            // 0/0 as its mean.
            if (!samplesByLutIndex.get(i).isEmpty()) {
                final double[] meanAndError = getClippedMeanAndError(samplesByLutIndex.get(i));
                lut[i] = (float) meanAndError[0];
                errorLut[i] = (float) meanAndError[1];
            }
        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("ITPA LUT of " + device + " built from " + numSamples + " calibrators over " + lutSize + " entries.");
        }
        itpaLutParameter = new IntraTdiPhaseAnomalyParam03Impl(MODEL_ID, lut, errorLut);
    }

    /**
     * Works out the residual of every calibrator of the batch and files it under the LUT index of
     * its readout start time. Also sets {@link #measuredTotalDetectionNoiseLsb}.
     *
     * @param samplesByLutIndex one (empty) list per LUT entry, filled here
     * @return the number of residuals filed
     * @throws GaiaException if the prescan level cannot be had
     */
    private int collectResiduals(final List<List<CalibratorSampleInfo>> samplesByLutIndex) throws GaiaException {
        final Calibrator[] calibrators = calibratorBatch.getNuCalibrators();
        // The prescan handler and noise are taken at the middle of the batch.
        final long midTime = (calibratorBatch.getTStart() + calibratorBatch.getTEnd()) / 2;
        final BiasRecordHandler handler = biasPrescanManager.getHandlerForTimeAndDevice(midTime, device);
        // Returning 0 here sends the batch to the reversion or all-zero LUT.
        if (calibrators == null || calibrators.length == 0 || handler == null) {
            LOGGER.warn("No calibrators or no prescan bias for the ITPA LUT of " + device + ".");
            return 0;
        }
        final double prescan = BiasNonUniformityUtils.calculateBatchPrescan(handler, calibratorBatch);
        // The measured noise is held in electrons; without one the typical noise stands in, and
        // without that the scatter of the residuals alone sets the clipping and the errors.
        double noise = handler.getBiasPrescanMeasuredTotalDetectionNoise(device, midTime)
                * handler.getBiasPrescanGain(device, midTime);
        // The negated test also catches NaN, which a plain noise <= 0 check would let through.
        if (!(noise > 0.0 && Double.isFinite(noise))) {
            noise = BiasNonUniformityUtils.getTypicalNoiseTotalAdu(instrument, isRvsLowRes);
        }
        // With neither a measured nor a typical noise the floor is 0, and a lone residual then
        // gets an error of 0.
        measuredTotalDetectionNoiseLsb = noise > 0.0 && Double.isFinite(noise) ? noise : 0.0;

        final BiasNUCalculatorModel03Impl calculator = new BiasNUCalculatorModel03Impl();
        // Parameters without ITPA, so the offsets subtracted below never hold part of the LUT
        // being built.
        calculator.setDeviceParams(getModelWithoutItpa());
        calculator.setInstrument(instrument);
        calculator.setModeFlag(isRvsLowRes);

        // Calibrators of one readout sequence are modelled together, in time order, as the
        // calculator follows the state of the readout from sample to sample.
        final Calibrator[] sorted = calibrators.clone();
        Arrays.sort(sorted, new CalibratorSequenceComparator());
        // Calibrators starting before LUT index 0 are skipped below.
        final int firstLutStart = BiasNonUniformityUtils.makeSampleStartTimeFromItpaLutIndex(0, instrument);
        int numSamples = 0;
        int runStart = 0;
        while (runStart < sorted.length) {
            // A run is the longest stretch of consecutive calibrators with the same sequence id
            // and strictly rising start times.
            int runEnd = runStart + 1;
            // A repeated start time means another pattern was given the same sequence id.
            while (runEnd < sorted.length && sorted[runEnd].getSequenceId() == sorted[runStart].getSequenceId()
                    && sorted[runEnd].getTStart() > sorted[runEnd - 1].getTStart()) {
                runEnd++;
            }
            // offsets[k] belongs to sorted[runStart + k].
            final double[] offsets = getModelOffsets(calculator, sorted, runStart, runEnd);
            for (int i = runStart; i < runEnd; i++) {
                final Calibrator cal = sorted[i];
                final int lutIndex = BiasNonUniformityUtils.makeItpaLutIndex(cal.getTStart(), instrument);
                // E.g. signal 1010.5 ADU, prescan 1000.0 and model offset 8.0 leave a residual of
                // 2.5 ADU.
                final double residual = cal.getSignal() - prescan - offsets[i - runStart];
                // Calibrators before the LUT, beyond its last entry or with a non-finite residual
                // are neither filed nor counted.
                if (cal.getTStart() >= firstLutStart && lutIndex < samplesByLutIndex.size() && Double.isFinite(residual)) {
                    samplesByLutIndex.get(lutIndex).add(new CalibratorSampleInfo(cal.getAcColumn(), lutIndex, residual,
                            cal.getBinningAc(), cal.getNSamples(), cal.getTStart()));
                    numSamples++;
                }
            }
            runStart = runEnd;
        }
        return numSamples;
    }

    /**
     * @return the offsets that the calculator predicts, without ITPA, for the calibrators
     *         {@code from} (included) to {@code to} (excluded) read in one sequence
     */
    private static double[] getModelOffsets(final BiasNUCalculatorModel03Impl calculator, final Calibrator[] cals,
            final int from, final int to) {
        final int n = to - from;
        final int[] tStarts = new int[n];
        final short[] nFlushes = new short[n];
        final byte[] acBinnings = new byte[n];
        final byte[] brakingSamples = new byte[n];
        final byte[] flags = new byte[n];
        // Parallel arrays: element i describes cals[from + i].
        for (int i = 0; i < n; i++) {
            tStarts[i] = cals[from + i].getTStart();
            nFlushes[i] = cals[from + i].getNFlush();
            acBinnings[i] = cals[from + i].getBinningAc();
            brakingSamples[i] = cals[from + i].getNBraking();
            flags[i] = cals[from + i].getFlags();
        }
        calculator.setSequenceTStarts(tStarts);
        calculator.setSequenceNFlushes(nFlushes);
        calculator.setSequenceACBinnings(acBinnings);
        calculator.setSequenceBrakingSamples(brakingSamples);
        calculator.setSequenceFlags(flags);
        calculator.invoke();
        final double[] offsets = calculator.getCalculatedOffsets();
        calculator.reset();
        return offsets;
    }

    /**
     * @return device parameters holding the given common-baseline, glitch and flush parameters
     *         (neutral defaults where none are given) and no ITPA
     */
    private DeviceParam03 getModelWithoutItpa() {
        final DeviceParam03 model = new DeviceParam03Impl();
        model.setCcdRow(calibratorBatch.getCcdRow());
        model.setCcdStrip(calibratorBatch.getCcdStrip());
        model.setBinningAl(calibratorBatch.getBinningAl());
        model.setBinningAc(calibratorBatch.getBinningAc());
        // A null or empty list is replaced by one default entry, so the model always has at least
        // one of each.
        model.setCommonBaseline(commonBaselineParameters == null || commonBaselineParameters.isEmpty()
                ? new CommonBaselineParam02[] { BiasNonUniformityDefaultUtils.getDefaultCommonBaselineParam02() }
                : commonBaselineParameters.toArray(new CommonBaselineParam02[0]));
        model.setGlitches(glitchParameters == null || glitchParameters.isEmpty()
                ? new GlitchParam02[] { BiasNonUniformityDefaultUtils.getDefaultGlitchParam02((byte) 0) }
                : glitchParameters.toArray(new GlitchParam02[0]));
        model.setFlushes(flushParameters == null || flushParameters.isEmpty()
                ? new FlushParam02[] { BiasNonUniformityDefaultUtils.getDefaultFlushParam02() }
                : flushParameters.toArray(new FlushParam02[0]));
        return model;
    }

    /**
     * Sample-count weighted mean of the residuals of one LUT entry, clipped at {@link #K_SIGMA}
     * times the scatter expected of each residual: the noise of one sample, or the unit-weight
     * scatter of the residuals if larger, over the root of the residual's sample count.
     *
     * @return {mean, error of the mean}
     */
    private double[] getClippedMeanAndError(final List<CalibratorSampleInfo> samples) {
        final int n = samples.size();
        final boolean[] kept = new boolean[n];
        Arrays.fill(kept, true);
        double mean = 0.0;
        double sumWeights = 0.0;
        double sigma = 0.0;
        // At most MAX_CLIP_PASSES passes; each recomputes mean and scatter over the residuals
        // still kept.
        for (int pass = 0; pass < MAX_CLIP_PASSES; pass++) {
            double sum = 0.0;
            sumWeights = 0.0;
            int numKept = 0;
            for (int i = 0; i < n; i++) {
                if (kept[i]) {
                    sum += getWeight(samples.get(i)) * samples.get(i).residual;
                    sumWeights += getWeight(samples.get(i));
                    numKept++;
                }
            }
            // sumWeights is at least 1: one residual is always kept and every weight is at least
            // 1.
            mean = sum / sumWeights;
            double sumSquares = 0.0;
            for (int i = 0; i < n; i++) {
                if (kept[i]) {
                    final double delta = samples.get(i).residual - mean;
                    sumSquares += getWeight(samples.get(i)) * delta * delta;
                }
            }
            // Unit-weight scatter, floored at the noise of one sample; with a single residual only
            // the noise is left.
            sigma = numKept > 1 ? Math.max(measuredTotalDetectionNoiseLsb, Math.sqrt(sumSquares / (numKept - 1)))
                    : measuredTotalDetectionNoiseLsb;
            final boolean[] next = kept.clone();
            int numDropped = 0;
            for (int i = 0; i < n; i++) {
                final double delta = samples.get(i).residual - mean;
                // A residual of weight w is expected to scatter by sigma / sqrt(w): with sigma 2
                // and w 4 it is dropped when more than 3 from the mean.
                if (kept[i] && Math.abs(delta) * Math.sqrt(getWeight(samples.get(i))) > K_SIGMA * sigma) {
                    next[i] = false;
                    numDropped++;
                }
            }
            // Stops when nothing is dropped, or when everything would be, in which case all stay
            // kept.
            if (numDropped == 0 || numDropped == numKept) {
                break;
            }
            // After the last allowed pass the drops just made are not applied, so mean and sigma
            // are those of that pass.
            System.arraycopy(next, 0, kept, 0, n);
        }
        // Error of the weighted mean: sigma 2 over a total weight of 16 gives 0.5.
        return new double[] { mean, sigma / Math.sqrt(sumWeights) };
    }

    /** A calibrator signal is the mean of its samples, so its weight is their number (at least 1). */
    private static double getWeight(final CalibratorSampleInfo sample) {
        // A count of 0 or less still weighs 1, so no residual is ignored and no weight sum is 0.
        return Math.max(1, sample.numberOfSamples);
    }

    /**
     * @return the LUT of this device in the reversion library when it has the right size, else a
     *         LUT of zeros ("no data")
     */
    private IntraTdiPhaseAnomalyParam03 getLutWithoutData(final int lutSize) {
        // The library LUT is reused only when both LUTs are present and the offset LUT has exactly
        // lutSize entries.
        if (reversionBiasNuLib != null && reversionBiasNuLib.getDeviceParameters() != null) {
            final DeviceParam03 previous = BiasNonUniformityUtils.getParamsForDeviceFromLibrary(reversionBiasNuLib, device);
            if (previous != null && previous.getIntraTdiPhaseAnomaly() != null
                    && previous.getIntraTdiPhaseAnomaly().getOffsetLut() != null
                    && previous.getIntraTdiPhaseAnomaly().getOffsetErrorLut() != null
                    && previous.getIntraTdiPhaseAnomaly().getOffsetLut().length == lutSize) {
                LOGGER.warn("No ITPA data for " + device + ": the LUT of the reversion library is kept.");
                return BiasNonUniformityModel03CloneUtils.deepCopy(previous.getIntraTdiPhaseAnomaly());
            }
        }
        LOGGER.warn("No ITPA data for " + device + ": its LUT is left empty (all zero).");
        // New float arrays are all zero, the value that readers take as no data.
        return new IntraTdiPhaseAnomalyParam03Impl(MODEL_ID, new float[lutSize], new float[lutSize]);
    }
}
