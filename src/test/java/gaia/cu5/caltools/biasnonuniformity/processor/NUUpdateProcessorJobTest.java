package gaia.cu5.caltools.biasnonuniformity.processor;

import gaia.cu1.mdb.cdb.vpu.parameters.algorithmsparameters.commonalgoparamsforallmodes.dm.CiParam;
import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.DeviceParam03;
import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.GlitchParam02;
import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dmimpl.IntraTdiPhaseAnomalyParam03Impl;
import gaia.cu1.mdb.cu3.idu.dm.BiasNUCalibrationLibrary;
import gaia.cu1.mdb.cu3.idu.dmimpl.BiasNUCalibrationLibraryImpl;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.satellite.definitions.CCD_GATE;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu1.tools.satellite.definitions.INSTRUMENT;
import gaia.cu1.tools.satellite.telemetry.TransitIdParser;
import gaia.cu1.tools.util.GaiaFactory;
import gaia.cu5.caltools.biasnonuniformity.dm.NUCalibrator;
import gaia.cu5.caltools.biasnonuniformity.util.BiasNonUniformityDefaultUtils;
import gaia.cu5.caltools.biasnonuniformity.util.BiasNonUniformityUtils;
import gaia.cu5.caltools.ccd.util.NonNominalCiParamFilter;
import gaia.cu5.caltools.infra.dataset.Device;
import gaia.cu5.caltools.util.CalibrationToolsTestCase;
import gaia.cu5.caltools.util.TimeUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.Range;
import org.junit.Assert;
import org.junit.Test;

/**
 * NUUpdateProcessor measures, revolution by revolution, the residual step of the NU calibrators across a
 * glitch and gives one library per revolution with the glitch zero-points corrected by it.
 * <p>
 * The AF5 calibrators' AL lines each read two samples before and two after the same glitch; after the predicted bias
 * the samples before it are higher by {@link #STEP_REV0} ADU in the first revolution and {@link #STEP_REV1} ADU in
 * the second.
 * </p>
 */
public class NUUpdateProcessorJobTest extends CalibrationToolsTestCase {

    private static final CCD_ROW ROW = CCD_ROW.ROW1;
    /**
     * The processed span starts at revolution 1000, and REV_NS is one revolution in ns, so
     * START_NS + k * REV_NS marks the start of the k-th revolution.
     */
    private static final long START_NS = TimeUtil.getApproxObmtNsFromRev(1000.0);
    private static final long REV_NS = TimeUtil.getApproxObmtNsFromRev(1.0);
    /**
     * Each glitch gets a distinct zero-point, so a correction applied to the wrong glitch index
     * would show up in the per-glitch assertions.
     */
    private static final double[] DELTA_GLITCH0 = { 0.5, 1.0, 1.5, 2.0 };
    private static final int STEP_REV0 = 2;
    private static final int STEP_REV1 = 4;
    /** Sample end times [TMC] on either side of a glitch. */
    private static final int[] TIMING_ENDS = { 9600, 9800, 11800, 12000 };
    private static final int AL_LINES = 12;

    @Test
    public void testGlitchZeroPointsFollowTheCalibrators() throws GaiaException {
        final BiasNUCalibrationLibrary refLib = referenceLibrary();
        // Two revolutions are processed, which gives exactly two snapshots; the loop below reads
        // both and then expects none left.
        final NUUpdateProcessor processor = new NUUpdateProcessor(START_NS, START_NS + 2 * REV_NS, ciFilter(), refLib);

        final List<NUCalibrator> cals = new ArrayList<NUCalibrator>();
        // The calibrators are spaced REV_NS / 40 apart, so 30 of them cover 0.75 revolution and
        // each set stays inside its own revolution.
        for (int i = 0; i < 30; i++) {
            cals.add(calibrator(START_NS + i * REV_NS / 40, (byte) 2, STEP_REV0));
            cals.add(calibrator(START_NS + REV_NS + i * REV_NS / 40, (byte) 2, STEP_REV1));
        }
        // AF1 is never set or fitted here; the assertions expect its parameters to be passed on as
        // the same instance.
        for (DeviceParam03 param : refLib.getDeviceParameters()) {
            final CCD_STRIP strip = CCD_STRIP.getCcdStrip(param.getCcdStrip());
            if (!strip.isAf1()) {
                processor.setDevice(Device.of(ROW, strip));
                if (strip == CCD_STRIP.AF5) {
                    // Only AF5 gets calibrators; SM1 is fitted with none and must keep its
                    // reference ITPA LUT.
                    processor.addCalibrators(cals);
                }
                processor.fitDevice();
            }
        }

        // The crossed glitch is the last one before the third sample end. The check below proves
        // the second sample end falls one glitch earlier, so each line straddles exactly that
        // glitch.
        final int glitch = BiasNonUniformityUtils.lastGlitch(TIMING_ENDS[2]);
        Assert.assertEquals(glitch - 1, BiasNonUniformityUtils.lastGlitch(TIMING_ENDS[1]));
        // Snapshot at the start: the first revolution's step; one revolution on: half-way to the second's.
        final double[] corrections = { STEP_REV0, 0.5 * (STEP_REV0 + STEP_REV1) };
        for (int snapshot = 0; snapshot < 2; snapshot++) {
            Assert.assertTrue(processor.moreSnapshotsAvailable());
            final BiasNUCalibrationLibrary lib = processor.getNextLibrary();
            Assert.assertEquals(START_NS + snapshot * REV_NS, lib.getObmtStartTime());
            final DeviceParam03[] params = lib.getDeviceParameters();
            // AF1 is passed on; SM1 (no calibrators) keeps its ITPA LUT.
            Assert.assertSame(refLib.getDeviceParameters()[0], params[0]);
            Assert.assertArrayEquals(refLib.getDeviceParameters()[1].getIntraTdiPhaseAnomaly().getOffsetLut(),
                params[1].getIntraTdiPhaseAnomaly().getOffsetLut(), 0f);
            final GlitchParam02[] glitches = params[2].getGlitches();
            for (int g = 0; g < DELTA_GLITCH0.length; g++) {
                // Only the crossed glitch moves. For that index, snapshot 0 expects
                // DELTA_GLITCH0[g] - 2 and snapshot 1 expects DELTA_GLITCH0[g] - 3.
                final double expected = DELTA_GLITCH0[g] - (g == glitch ? corrections[snapshot] : 0.0);
                Assert.assertEquals("glitch " + g + " snapshot " + snapshot, expected, glitches[g].getDeltaGlitch0(),
                    0.05);
            }
        }
        Assert.assertFalse(processor.moreSnapshotsAvailable());
        // The reference library is left as it was.
        Assert.assertEquals(DELTA_GLITCH0[glitch], refLib.getDeviceParameters()[2].getGlitches()[glitch]
            .getDeltaGlitch0(), 0.0);
    }

    @Test
    public void testCalibratorsThatCannotMeasureAGlitchAreSkipped() throws GaiaException {
        final BiasNUCalibrationLibrary refLib = referenceLibrary();
        // One revolution is processed, so only the first snapshot is read.
        final NUUpdateProcessor processor = new NUUpdateProcessor(START_NS, START_NS + REV_NS, ciFilter(), refLib);
        final List<NUCalibrator> cals = new ArrayList<NUCalibrator>();
        for (int i = 0; i < 40; i++) {
            final long t = START_NS + i * REV_NS / 50;
            // A transit of the preceding field of view (not a virtual object).
            cals.add(calibrator(t, (byte) 0, STEP_REV0));
            // A gated window.
            final NUCalibrator gated = calibrator(t, (byte) 2, STEP_REV0);
            gated.setCentralLineGate(CCD_GATE.GATE12);
            cals.add(gated);
            // Samples all read between the same two glitches.
            final NUCalibrator noGlitch = calibrator(t, (byte) 2, STEP_REV0);
            noGlitch.setTimingEnds(fill(new int[] { 9000, 9200, 9400, 9600 }));
            cals.add(noGlitch);
            // Outside the processed time range.
            cals.add(calibrator(START_NS + REV_NS + i, (byte) 2, STEP_REV0));
        }
        // AF1 is not touched; SM1 is fitted with an empty list before AF5, as in the other test.
        for (CCD_STRIP strip : new CCD_STRIP[] { CCD_STRIP.SM1, CCD_STRIP.AF5 }) {
            processor.setDevice(Device.of(ROW, strip));
            processor.addCalibrators(strip == CCD_STRIP.AF5 ? cals : new ArrayList<NUCalibrator>());
            processor.fitDevice();
        }
        final GlitchParam02[] glitches = processor.getNextLibrary().getDeviceParameters()[2].getGlitches();
        for (int g = 0; g < DELTA_GLITCH0.length; g++) {
            // Zero tolerance, because none of the skipped calibrators may shift any zero-point at
            // all.
            Assert.assertEquals(DELTA_GLITCH0[g], glitches[g].getDeltaGlitch0(), 0.0);
        }
    }

    /** ROW1 AF1, SM1 (with an ITPA LUT) and AF5 (linear common baseline, glitch zero-points {@link #DELTA_GLITCH0}). */
    private static BiasNUCalibrationLibrary referenceLibrary() {
        // This range covers every non-negative OBMT, so the parameters apply to any time
        // processed.
        final Range<Long> always = Range.between(0L, Long.MAX_VALUE);
        final DeviceParam03 af1 = BiasNonUniformityDefaultUtils.getDefaultDeviceParam03(ROW, CCD_STRIP.AF1, (byte) 1,
            (byte) 1, always, DeviceParam03.class);
        final DeviceParam03 sm1 = BiasNonUniformityDefaultUtils.getDefaultDeviceParam03(ROW, CCD_STRIP.SM1, (byte) 2,
            (byte) 1, always, DeviceParam03.class);
        // The SM1 LUT is filled with 0.7, and its error LUT with zeros, so the unchanged LUT can
        // be compared exactly.
        final int size = BiasNonUniformityUtils.getMaxItpaLutSize(INSTRUMENT.SM1, false);
        final float[] lut = new float[size];
        Arrays.fill(lut, 0.7f);
        sm1.setIntraTdiPhaseAnomaly(new IntraTdiPhaseAnomalyParam03Impl((byte) 3, lut, new float[size]));
        final DeviceParam03 af5 = BiasNonUniformityDefaultUtils.getDefaultDeviceParam03(ROW, CCD_STRIP.AF5, (byte) 1,
            (byte) 1, always, DeviceParam03.class);
        // The coefficients are in the same order as measuredParams in BiasNUCalibrationLibraryTest
        // (gradient, then offset). The covariance is sized to match the two coefficients.
        af5.getCommonBaseline()[0].setCoeffs(new double[] { 0.1, 3.0 });
        af5.getCommonBaseline()[0].getFitParams().setCovar(new double[2][2]);
        for (int g = 0; g < DELTA_GLITCH0.length; g++) {
            af5.getGlitches()[g].setDeltaGlitch0(DELTA_GLITCH0[g]);
        }
        final BiasNUCalibrationLibrary lib = new BiasNUCalibrationLibraryImpl();
        // The order matters: the test indexes AF1, SM1 and AF5 as entries 0, 1 and 2.
        lib.setDeviceParameters(new DeviceParam03[] { af1, sm1, af5 });
        lib.setObmtStartTime(START_NS);
        return lib;
    }

    /**
     * AF5 calibrator of a transit at the given AF1 OBMT: {@link #AL_LINES} lines of four samples read across a glitch,
     * the two before it higher than the two after by the step (after the predicted bias).
     */
    private static NUCalibrator calibrator(long af1ObmtNs, byte fovId, int step) {
        final NUCalibrator cal = new NUCalibrator();
        // fovId 2 is the kind that gets measured; fovId 0 is skipped, as the second test shows.
        cal.setTransitId(TransitIdParser.generateTransitId(af1ObmtNs / 50, fovId, ROW.getCcdRowNumber(), (short) 500));
        cal.setCcdStrip(CCD_STRIP.AF5);
        cal.setWinAcStart((short) 500);
        cal.setAlSize((byte) AL_LINES);
        cal.setFirstLineNum((short) 100);
        cal.setCentralLineGate(CCD_GATE.NOGATE);
        final int[] samples = new int[4 * AL_LINES];
        final float[] predBias = new float[samples.length];
        for (int i = 0; i < samples.length; i++) {
            final int line = i / 4;
            // The bias per line cycles through 1000, 1000.25 and 1000.5.
            predBias[i] = 1000.0f + 0.25f * (line % 3);
            // For a step of 2 on a line with bias 1000.5 (rounded to 1001), the samples are 1003,
            // 1003, 1001, 1001.
            samples[i] = Math.round(predBias[i]) + (i % 4 < 2 ? step : 0);
            // The predicted bias is overwritten with its rounded value, so sample minus bias is
            // exactly the step or 0, with no fractional residue.
            predBias[i] = Math.round(predBias[i]);
        }
        cal.setSamplesAdu(samples);
        cal.setPredBiasAdu(predBias);
        cal.setTimingEnds(fill(TIMING_ENDS));
        return cal;
    }

    /**
     * This repeats the four per-line end times on every one of the AL_LINES lines; the input must
     * hold four entries.
     */
    private static int[] fill(int[] lineTimingEnds) {
        final int[] ends = new int[4 * AL_LINES];
        for (int i = 0; i < ends.length; i++) {
            ends[i] = lineTimingEnds[i % 4];
        }
        return ends;
    }

    /**
     * CI parameters come from the CDB for all rows over all time, so every calibrator's row and
     * time is covered.
     */
    private static NonNominalCiParamFilter ciFilter() throws GaiaException {
        final List<CiParam> ciParams = new ArrayList<CiParam>();
        for (CCD_ROW row : CCD_ROW.values()) {
            ciParams.addAll(GaiaFactory.getCdbDataManager().getVpuParameter(CiParam.class, row, 0L, Long.MAX_VALUE));
        }
        return new NonNominalCiParamFilter(ciParams);
    }
}
