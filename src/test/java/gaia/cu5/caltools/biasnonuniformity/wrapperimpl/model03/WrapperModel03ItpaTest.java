package gaia.cu5.caltools.biasnonuniformity.wrapperimpl.model03;

import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.Calibrator;
import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.CalibratorBatch;
import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.CommonBaselineParam02;
import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.DeviceParam03;
import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.GlitchParam02;
import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.IntraTdiPhaseAnomalyParam03;
import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.Status;
import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dmimpl.CalibratorBatchImpl;
import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dmimpl.DeviceParam03Impl;
import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dmimpl.IntraTdiPhaseAnomalyParam03Impl;
import gaia.cu1.mdb.cu3.fl.dm.BiasNUCalibrationLibrary;
import gaia.cu1.mdb.cu3.fl.dmimpl.BiasNUCalibrationLibraryImpl;
import gaia.cu1.mdb.cu3.id.dm.BiasRecordDt;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.satellite.Params;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu1.tools.satellite.definitions.INSTRUMENT;
import gaia.cu5.caltools.bias.manager.BiasPrescanManager;
import gaia.cu5.caltools.biasnonuniformity.algo.ReadoutReconstructor;
import gaia.cu5.caltools.biasnonuniformity.algoimpl.ReadoutReconstructorImpl;
import gaia.cu5.caltools.biasnonuniformity.algoimpl.model03.ItpaLutGenerator03Impl;
import gaia.cu5.caltools.biasnonuniformity.dm.ReadoutMeasurement;
import gaia.cu5.caltools.biasnonuniformity.factory.BiasNonUniformityFactory;
import gaia.cu5.caltools.biasnonuniformity.util.BiasNonUniformityUtils;
import gaia.cu5.caltools.biasnonuniformity.wrapper.model03.WrapperModel03;
import gaia.cu5.caltools.dm.Command;
import gaia.cu5.caltools.infra.dataset.Device;
import gaia.cu5.caltools.util.CalibrationToolsTestCase;
import gaia.cu5.caltools.util.TestInputs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.apache.commons.lang3.Range;
import org.junit.Assert;
import org.junit.Test;

/**
 * The NU wrapper step with the ITPA LUT: WrapperModel03Impl fits calibrator batches into
 * DeviceParam03s whose intra-TDI-phase-anomaly LUTs hold what the other NU models leave, indexed
 * by readout start time; and the rules of ItpaLutGenerator03Impl that the step rests on.
 * <p>
 * The calibrators are made as NURowProcessor makes them (prescans plus source readouts through
 * ReadoutReconstructorImpl, then BiasNonUniformityUtils.getNewCalibrator), with signals of bias plus
 * a common baseline plus an anomaly of {@link #ANOMALY} ADU for readouts starting in
 * [{@link #ANOMALY_START}, {@link #ANOMALY_END}) TMC, plus noise.
 * </p>
 */
public class WrapperModel03ItpaTest extends CalibrationToolsTestCase {

    /**
     * All calibrators and bias records of the test are for this one CCD row.
     */
    private static final CCD_ROW ROW = CCD_ROW.ROW1;

    /**
     * The signals and the prescan records of makeBiasManager use this same level; changing it in
     * one place only shifts every calibrator by the difference.
     */
    private static final double BIAS = 1000.0;

    /**
     * This gain is set on every batch and passed to the bias records, whose noise is NOISE / GAIN
     * = 8.
     */
    private static final float GAIN = 0.25f;

    /** Noise of one pixel sample, ADU. */
    private static final double NOISE = 2.0;

    /** Pixel samples averaged into one calibrator. */
    private static final short SAMPLES_PER_CALIBRATOR = 40;

    /**
     * This common-baseline offset is added to every source readout, inside and outside the
     * anomaly.
     */
    private static final double CB_OFFSET = 20.0;

    /**
     * This is added once per AC binning step beyond 1: a binning of 12 adds 0.3 * 11 = 3.3 ADU,
     * and a binning of 1 adds nothing.
     */
    private static final double CB_GRADIENT = 0.3;

    /**
     * The AF5 LUT mean over the anomaly window must come back within 1 ADU of this.
     */
    private static final double ANOMALY = 10.0;

    /** The anomaly lies in the middle of the second glitch interval, far from the glitch recoveries. */
    private static final int ANOMALY_START = 8000;

    /**
     * This is an exclusive end. The "no anomaly" reference bands of the first test keep 200 TMC
     * clear of both ends.
     */
    private static final int ANOMALY_END = 9400;

    /** Readouts are kept up to this time, within the TDI period. */
    private static final int LAST_READOUT_END = 19400;

    /**
     * Sequence seq is read at this line plus 10 * seq, and the batch start time is this line
     * converted to ns.
     */
    private static final long FIRST_TDI_LINE = 1000000L;

    @Test
    public void testBatchesGiveItpaLutsOfTheContract() throws GaiaException {
        // The fixed seed makes the noise, and so the 1 ADU tolerances, reproducible.
        final Random random = new Random(12345L);
        final CalibratorBatch af5 = makeBatch(CCD_STRIP.AF5, 40, random);
        final CalibratorBatch af1 = makeBatch(CCD_STRIP.AF1, 20, random);

        final WrapperModel03<DeviceParam03> wrapper = BiasNonUniformityFactory.getNewWrapperModel03(DeviceParam03.class);
        wrapper.reset();
        wrapper.setBiasManager(makeBiasManager(af5, af1));
        wrapper.setCalibBatches(Arrays.asList(af5, af1));
        wrapper.setOrigin("WrapperModel03ItpaTest");
        final double[] glitchInit = { -10., 0, 0, 1.0, -0.5, 12, 100 };
        final double[] flushInit = { 0., -50., 50., 50., 12 };
        wrapper.setGlitchInitParams(INSTRUMENT.AF, glitchInit);
        wrapper.setFlushInitParams(INSTRUMENT.AF, flushInit);
        wrapper.invoke();

        Assert.assertEquals(Status.SUCCEEDED, wrapper.getStatus());
        // The parameters come back in batch order, AF5 first and AF1 second, as the strip checks
        // confirm.
        final List<DeviceParam03> params = new ArrayList<>(wrapper.getDeviceParams());
        Assert.assertEquals(2, params.size());

        // AF1: a parameter object without LUTs.
        final IntraTdiPhaseAnomalyParam03 af1Itpa = params.get(1).getIntraTdiPhaseAnomaly();
        Assert.assertEquals(CCD_STRIP.AF1.getCcdStripNumber(), params.get(1).getCcdStrip());
        Assert.assertNotNull(af1Itpa);
        Assert.assertNull(af1Itpa.getOffsetLut());
        Assert.assertNull(af1Itpa.getOffsetErrorLut());

        // AF5: a full-size LUT, finite, with data exactly at the LUT indices of the calibrators'
        // readout starts and "no data" (0) elsewhere.
        final IntraTdiPhaseAnomalyParam03 itpa = params.get(0).getIntraTdiPhaseAnomaly();
        Assert.assertEquals(CCD_STRIP.AF5.getCcdStripNumber(), params.get(0).getCcdStrip());
        final float[] lut = itpa.getOffsetLut();
        final float[] errorLut = itpa.getOffsetErrorLut();
        final int size = BiasNonUniformityUtils.getMaxItpaLutSize(INSTRUMENT.AF, false);
        Assert.assertEquals(size, lut.length);
        Assert.assertEquals(size, errorLut.length);
        // This holds the LUT indices that have at least one calibrator. Several calibrators may
        // share an index, hence a set.
        final Set<Integer> measured = new HashSet<>();
        for (Calibrator cal : af5.getNuCalibrators()) {
            measured.add(BiasNonUniformityUtils.makeItpaLutIndex(cal.getTStart(), INSTRUMENT.AF));
        }
        double sumIn = 0.0;
        int numIn = 0;
        double sumOut = 0.0;
        int numOut = 0;
        for (int i = 0; i < size; i++) {
            Assert.assertTrue("LUT entry " + i, Float.isFinite(lut[i]) && Float.isFinite(errorLut[i]));
            if (!measured.contains(i)) {
                Assert.assertEquals("entry without data " + i, 0f, lut[i], 0f);
                continue;
            }
            // A measured entry must not be exactly 0, which would read as "no data".
            Assert.assertNotEquals("entry with data " + i, 0f, lut[i], 0f);
            Assert.assertTrue("error of entry " + i, errorLut[i] > 0f);
            // The index is mapped back to a readout start time so the entry can be placed against
            // the anomaly window.
            final int tStart = BiasNonUniformityUtils.makeSampleStartTimeFromItpaLutIndex(i, INSTRUMENT.AF);
            if (tStart >= ANOMALY_START && tStart < ANOMALY_END) {
                sumIn += lut[i];
                numIn++;
            } else if (tStart > ANOMALY_END + 200 && tStart < 9600 || tStart > 5600 && tStart < ANOMALY_START - 200) {
                sumOut += lut[i];
                numOut++;
            }
        }
        // The LUT holds the anomaly where it is and nothing away from it (and from the glitches).
        Assert.assertTrue(numIn > 20 && numOut > 20);
        Assert.assertEquals(ANOMALY, sumIn / numIn, 1.0);
        Assert.assertEquals(0.0, sumOut / numOut, 1.0);
    }

    @Test
    public void testBatchWithoutBiasHandlersGetsDefaultParameters() throws GaiaException {
        final Random random = new Random(12345L);
        final CalibratorBatch af5 = makeBatch(CCD_STRIP.AF5, 40, random);
        // Three sequences suffice, since this batch only has to come back as a parameter object.
        final CalibratorBatch af6 = makeBatch(CCD_STRIP.AF6, 3, random);

        // The bias manager knows AF5 only, so the AF6 batch is skipped.
        final WrapperModel03<DeviceParam03> wrapper = BiasNonUniformityFactory.getNewWrapperModel03(DeviceParam03.class);
        wrapper.reset();
        wrapper.setBiasManager(makeBiasManager(af5));
        wrapper.setCalibBatches(Arrays.asList(af5, af6));
        wrapper.setOrigin("WrapperModel03ItpaTest");
        wrapper.setGlitchInitParams(INSTRUMENT.AF, new double[] { -10., 0, 0, 1.0, -0.5, 12, 100 });
        wrapper.setFlushInitParams(INSTRUMENT.AF, new double[] { 0., -50., 50., 50., 12 });
        wrapper.invoke();

        Assert.assertEquals(Status.SUCCEEDED, wrapper.getStatus());
        // The parameters keep batch order, so the skipped AF6 batch is second.
        final DeviceParam03 skipped = new ArrayList<>(wrapper.getDeviceParams()).get(1);
        Assert.assertEquals(CCD_STRIP.AF6.getCcdStripNumber(), skipped.getCcdStrip());
        for (CommonBaselineParam02 cb : skipped.getCommonBaseline()) {
            Assert.assertEquals(Status.DEFAULT, cb.getFitParams().getStatus());
            for (double coeff : cb.getCoeffs()) {
                Assert.assertEquals(0.0, coeff, 0.0);
            }
        }
        // The default object still lists glitches, each with status DEFAULT and a zero
        // deltaGlitch0.
        Assert.assertTrue(skipped.getGlitches().length > 0);
        for (GlitchParam02 glitch : skipped.getGlitches()) {
            Assert.assertEquals(Status.DEFAULT, glitch.getFitParams().getStatus());
            Assert.assertEquals(0.0, glitch.getDeltaGlitch0(), 0.0);
        }
    }

    @Test
    public void testBatchWithoutPrescanBiasKeepsTheReversionLut() throws GaiaException {
        final CalibratorBatch af5 = makeBatch(CCD_STRIP.AF5, 3, new Random(7L));
        final int size = BiasNonUniformityUtils.getMaxItpaLutSize(INSTRUMENT.AF, false);
        final float[] previousLut = new float[size];
        final float[] previousErrors = new float[size];
        // The fill values are distinct and non-zero, so a kept LUT cannot be mistaken for a fresh
        // all-"no data" one.
        Arrays.fill(previousLut, 1.5f);
        Arrays.fill(previousErrors, 0.2f);
        final DeviceParam03 previous = new DeviceParam03Impl();
        previous.setCcdRow(ROW.getCcdRowNumber());
        previous.setCcdStrip(CCD_STRIP.AF5.getCcdStripNumber());
        previous.setIntraTdiPhaseAnomaly(new IntraTdiPhaseAnomalyParam03Impl((byte) 3, previousLut, previousErrors));
        final BiasNUCalibrationLibrary library = new BiasNUCalibrationLibraryImpl();
        library.setDeviceParameters(new DeviceParam03[] { previous });

        // The bias manager knows another device only.
        final CalibratorBatch af6 = makeBatch(CCD_STRIP.AF6, 1, new Random(8L));
        final ItpaLutGenerator03Impl generator = new ItpaLutGenerator03Impl();
        generator.setCalibratorBatch(af5);
        // The manager holds AF6 only, so AF5 has no prescan bias and the LUT must come from the
        // reversion library.
        generator.setBiasPrescanManager(makeBiasManager(af6));
        generator.setReversionBiasNuLib(library);
        generator.invoke();
        // The comparison uses zero tolerance: the reversion values are passed on unchanged.
        Assert.assertArrayEquals(previousLut, generator.getItpaLutParameter().getOffsetLut(), 0f);
        Assert.assertArrayEquals(previousErrors, generator.getItpaLutParameter().getOffsetErrorLut(), 0f);

        // Without a reversion library the LUT is there, full size, and all "no data".
        generator.reset();
        generator.setCalibratorBatch(af5);
        generator.invoke();
        Assert.assertArrayEquals(new float[size], generator.getDeepCopyOfItpaLutParameter().getOffsetLut(), 0f);
    }

    /**
     * A batch of one device: each sequence reads the prescans and then windows of 2 to 6 samples
     * of varied AC binning separated by flushed gaps, laid out differently per sequence so that the
     * readout start times cover the TDI period.
     */
    private static CalibratorBatch makeBatch(final CCD_STRIP strip, final int numSequences, final Random random) {
        final INSTRUMENT instrument = strip.getInstrument(ROW);
        // AF1 windows use binnings 1 and 2 only; the other strips also use 4 and 12.
        final byte[] binnings = strip.isAf1() ? new byte[] { 1, 2 } : new byte[] { 1, 2, 4, 12 };
        final List<Calibrator> calibrators = new ArrayList<>();
        long lastLine = FIRST_TDI_LINE;
        for (int seq = 0; seq < numSequences; seq++) {
            final long tdiLine = FIRST_TDI_LINE + 10L * seq;
            lastLine = tdiLine;
            // Each sequence starts with the strip's prescans, which get no signal and no
            // calibrator below.
            List<ReadoutMeasurement> readouts = new ArrayList<>(BiasNonUniformityUtils.getPrescans(strip));
            final ReadoutReconstructor reconstructor = new ReadoutReconstructorImpl(instrument, strip, false);
            // The AC start shifts by 0 to 8 with seq % 9, so the start times differ between
            // sequences.
            int acPos = 14 + seq % 9;
            // Windows are added while the readout still ends within the TDI period.
            for (int window = 0; acPos < 1979; window++) {
                final byte binAc = binnings[(seq + window) % binnings.length];
                // Windows have 2 to 6 samples; e.g. seq 1, window 0 gives 2 + 3 % 5 = 5.
                final int length = 2 + (seq * 3 + window) % 5;
                // A sample may not run past AC 1980.
                for (int k = 0; k < length && acPos + binAc <= 1980; k++) {
                    final ReadoutMeasurement readout = new ReadoutMeasurement(binAc, (short) acPos);
                    readout.setType(Command.CommandType.SOURCE);
                    readouts.add(readout);
                    acPos += binAc;
                }
                // A gap of 3 to 19 columns follows each window; e.g. seq 0, window 1 gives 3 + 5 =
                // 8.
                acPos += 3 + (seq * 7 + window * 5) % 17;
                // Timings are recomputed on the whole list after each window; getTimings()[1]
                // holds end times and [0] start times.
                reconstructor.calculate(readouts);
                if (reconstructor.getTimings()[1][readouts.size() - 1] > LAST_READOUT_END) {
                    break;
                }
            }
            int kept = 0;
            // This counts a prefix, stopping at the first readout that ends after
            // LAST_READOUT_END.
            while (kept < readouts.size() && reconstructor.getTimings()[1][kept] <= LAST_READOUT_END) {
                kept++;
            }
            readouts = new ArrayList<>(readouts.subList(0, kept));
            // The timings are recalculated for the trimmed list so their indices match it again.
            reconstructor.calculate(readouts);
            final int[] tStarts = reconstructor.getTimings()[0];
            for (int i = 0; i < readouts.size(); i++) {
                final ReadoutMeasurement readout = readouts.get(i);
                if (readout.getType() == Command.CommandType.PRESCAN) {
                    continue;
                }
                // The noise is that of a mean of 40 samples: 2 / sqrt(40) ≈ 0.32 ADU.
                double signal = BIAS + CB_OFFSET + CB_GRADIENT * (readout.getSampleAcBinning() - 1)
                        + NOISE / Math.sqrt(SAMPLES_PER_CALIBRATOR) * random.nextGaussian();
                // The anomaly is chosen by readout start time, the same quantity that indexes the
                // LUT.
                if (tStarts[i] >= ANOMALY_START && tStarts[i] < ANOMALY_END) {
                    signal += ANOMALY;
                }
                readout.appendSignal(signal, tdiLine);
                final Calibrator calibrator = BiasNonUniformityUtils.getNewCalibrator(seq, reconstructor, i, readout);
                // This must match the SAMPLES_PER_CALIBRATOR used in the noise term above.
                calibrator.setNSamples(SAMPLES_PER_CALIBRATOR);
                calibrators.add(calibrator);
            }
        }
        final CalibratorBatch batch = new CalibratorBatchImpl();
        batch.setCcdRow(ROW.getCcdRowNumber());
        batch.setCcdStrip(strip.getCcdStripNumber());
        batch.setBinningAl((byte) 1);
        batch.setBinningAc((byte) 1);
        batch.setTStart(FIRST_TDI_LINE * Params.TDI_TO_NANOSEC);
        batch.setTEnd(lastLine * Params.TDI_TO_NANOSEC);
        batch.setGain(GAIN);
        batch.setNuCalibrators(calibrators.toArray(new Calibrator[0]));
        return batch;
    }

    /** A constant-bias record over all times for the device of each batch. */
    private static BiasPrescanManager makeBiasManager(final CalibratorBatch... batches) {
        final Collection<BiasRecordDt> records = new ArrayList<>();
        for (CalibratorBatch batch : batches) {
            final Device device = Device.of(ROW, CCD_STRIP.getCcdStrip(batch.getCcdStrip()));
            // The range covers all of long, so a bias exists at every readout time.
            records.add(TestInputs.nominalPrescan(device, Range.between(Long.MIN_VALUE, Long.MAX_VALUE), BIAS, GAIN,
                    NOISE / GAIN));
        }
        return new BiasPrescanManager(records, 2);
    }
}
