package gaia.cu5.caltools.biasnonuniformity.processor;

import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.DeviceParam03;
import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dmimpl.IntraTdiPhaseAnomalyParam03Impl;
import gaia.cu1.mdb.cu3.id.dm.BiasRecordDt;
import gaia.cu1.mdb.cu3.idt.raw.dm.AcShifts;
import gaia.cu1.mdb.cu3.idt.raw.dm.AstroObservation;
import gaia.cu1.mdb.cu3.idt.raw.dm.ObjectLogAFXP;
import gaia.cu1.mdb.cu3.idt.raw.dm.PhotoObservation;
import gaia.cu1.mdb.cu3.idt.raw.dmimpl.AcShiftsImpl;
import gaia.cu1.mdb.cu3.idt.raw.dmimpl.AstroObservationImpl;
import gaia.cu1.mdb.cu3.idu.dm.BiasNUCalibrationLibrary;
import gaia.cu1.mdb.cu3.idu.dmimpl.BiasNUCalibrationLibraryImpl;
import gaia.cu1.tools.dmutils.raw.AstroObservationDmUtils;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.satellite.Params;
import gaia.cu1.tools.satellite.definitions.CCD_GATE;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu1.tools.satellite.definitions.INSTRUMENT;
import gaia.cu1.tools.satellite.sws.SwsInfo;
import gaia.cu5.caltools.bias.status.BiasMitigationType;
import gaia.cu5.caltools.biasnonuniformity.dm.NUCalibrator;
import gaia.cu5.caltools.biasnonuniformity.dm.NUCalibratorJob;
import gaia.cu5.caltools.biasnonuniformity.util.BiasNonUniformityDefaultUtils;
import gaia.cu5.caltools.biasnonuniformity.util.BiasNonUniformityUtils;
import gaia.cu5.caltools.infra.dataset.Device;
import gaia.cu5.caltools.util.CalibrationToolsTestCase;
import gaia.cu5.caltools.util.TestInputs;
import gaia.cu5.caltools.util.TimeUtil;
import gaia.cu5.caltools.util.observation.BasicObservationUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.Range;
import org.junit.Assert;
import org.junit.Test;

/**
 * NUCalibratorProcessor keeps, per device, the science windows whose samples are read across a glitch, with
 * the bias the NU library predicts for each sample and the end time of each sample's readout.
 * <p>
 * ROW1 (preceding telescope) transits of SP1 class 0; the NU library gives SM and AF1 a constant common baseline and
 * AF2-AF9 a common baseline linear in the AC binning plus a constant ITPA offset, with no glitch or flush offsets.
 * </p>
 */
public class NUCalibratorProcessorJobTest extends CalibrationToolsTestCase {

    private static final CCD_ROW ROW = CCD_ROW.ROW1;
    private static final long T0_NS = TimeUtil.getApproxObmtNsFromRev(3000.0);
    /**
     * Prescan bias of every SM, AF and XP device. The predicted bias adds the library offsets to
     * it.
     */
    private static final double BIAS = 1000.0;
    private static final double SM_AF1_CB = 4.0;
    private static final double AF_CB_OFFSET = 20.0;
    private static final double AF_CB_GRADIENT = 0.5;
    private static final float AF_ITPA = 2.5f;
    /**
     * AF calibrators report DIST_TO_CI + 4 = 104 as their first line number.
     */
    private static final short DIST_TO_CI = 100;

    @Test
    public void testWindowsReadAcrossAGlitchBecomeCalibrators() throws GaiaException {
        final List<ObjectLogAFXP> objLogs = new ArrayList<ObjectLogAFXP>();
        final List<AstroObservation> aos = new ArrayList<AstroObservation>();
        // Across a glitch in SM (AC 570) and AF2-AF9 (the readout passes the first glitch within the window).
        final AstroObservation selected = addTransit(0, 570, (byte) 0, 2, DIST_TO_CI, objLogs, aos);
        // All samples between two glitches (in AF the glitch comes during the flushes before the window).
        addTransit(40, 1500, (byte) 0, 2, DIST_TO_CI, objLogs, aos);
        // Neither a calibration object type nor a bright source.
        addTransit(80, 570, (byte) 2, 0, DIST_TO_CI, objLogs, aos);
        // No valid distance to the last charge injection: AF windows are left out, SM ones kept.
        final AstroObservation noCi = addTransit(120, 570, (byte) 0, 2, Short.MIN_VALUE, objLogs, aos);

        final NUCalibratorJob job = new NUCalibratorJob();
        job.setBiasRecs(biasRecords());
        job.setBiasNuLibs(Collections.singletonList(library()));
        job.setObjLogs(objLogs);
        job.setAcShifts(acShifts());
        job.setAos(aos);
        job.setPos(new ArrayList<PhotoObservation>());
        // With full non-uniformity the predicted bias includes the library offsets, as checked
        // below.
        job.setBiasMitigationType(BiasMitigationType.PRESCAN_AND_FULL_NON_UNIFORMITY);

        final Map<Device, List<NUCalibrator>> calibrators = new NUCalibratorProcessor(job).getCalibrators();

        // SM1 and AF2-AF9 (AF1 is never used).
        Assert.assertEquals(1 + ROW.getAfStrips().length - 1, calibrators.size());
        for (Map.Entry<Device, List<NUCalibrator>> entry : calibrators.entrySet()) {
            final CCD_STRIP strip = entry.getKey().getCcdStrip();
            Assert.assertEquals(ROW, entry.getKey().getCcdRow());
            Assert.assertFalse(strip.isAf1());
            final List<NUCalibrator> cals = entry.getValue();
            // SM keeps the selected transit and the one with no charge-injection distance; AF
            // keeps only the selected one.
            Assert.assertEquals(strip.isSm() ? 2 : 1, cals.size());
            // Calibrators come in the order the transits were added.
            Assert.assertEquals(selected.getTransitId(), cals.get(0).getTransitId());
            if (strip.isSm()) {
                Assert.assertEquals(noCi.getTransitId(), cals.get(1).getTransitId());
            }
            assertCalibrator(selected, strip, cals.get(0));
        }
    }

    private static void assertCalibrator(AstroObservation ao, CCD_STRIP strip, NUCalibrator cal) throws GaiaException {
        final SwsInfo sws = BasicObservationUtils.getSwsInfo(ao, strip);
        Assert.assertEquals(strip, cal.getCcdStrip());
        // The window's AC start comes from the observation, which is unshifted because the AC
        // shifts are all zero.
        Assert.assertEquals(BasicObservationUtils.getWindowAcCoords(ao, strip, sws)[0], cal.getWinAcStart());
        Assert.assertEquals(sws.getAlSamples(), cal.getAlSize());
        // Samples must come back in the same order, and the i % 7 pattern would show any
        // reordering.
        Assert.assertArrayEquals(BasicObservationUtils.getSamples(ao, strip), cal.getSamplesAdu());
        // SM calibrators carry Short.MIN_VALUE instead of a first line number.
        Assert.assertEquals(strip.isSm() ? Short.MIN_VALUE : DIST_TO_CI + 4, cal.getFirstLineNum());
        Assert.assertEquals(CCD_GATE.NOGATE, cal.getCentralLineGate());
        Assert.assertNull(cal.getCcdGates());

        // The predicted bias: prescan bias plus the library's common baseline (and ITPA offset) of the window's
        // AC binning.
        final double expectedBias = strip.isSm() ? BIAS + SM_AF1_CB
            : BIAS + AF_CB_OFFSET + AF_CB_GRADIENT * (sws.getAcHwSampleSize() - 1) + AF_ITPA;
        // Stored as floats, hence the 1e-4 tolerance.
        for (float bias : cal.getPredBiasAdu()) {
            Assert.assertEquals(expectedBias, bias, 1e-4);
        }

        // Every line is read in time order and across a glitch.
        final int acSamples = sws.getAcSamples();
        final int[] ends = cal.getTimingEnds();
        // One readout end time per sample, in sample order.
        Assert.assertEquals(cal.getSamplesAdu().length, ends.length);
        for (int line = 0; line < cal.getAlSize(); line++) {
            for (int ac = 1; ac < acSamples; ac++) {
                // Within a line, each AC sample ends after the one before it.
                Assert.assertTrue(ends[line * acSamples + ac] > ends[line * acSamples + ac - 1]);
            }
            // A glitch falls between the end of a line's first sample and the end of its last.
            Assert.assertTrue(BiasNonUniformityUtils.lastGlitch(ends[line * acSamples])
                < BiasNonUniformityUtils.lastGlitch(ends[line * acSamples + acSamples - 1]));
        }
    }

    /**
     * A ROW1 transit of the preceding telescope the given number of TDI lines after {@link #T0_NS}: its object log and
     * its observation, whose SM and AF windows lie where the object log puts them.
     */
    private static AstroObservation addTransit(int tdiAfterT0, int af1Ac, byte gClass, int objectType, short distToCi,
        List<ObjectLogAFXP> objLogs, List<AstroObservation> aos) throws GaiaException {
        final ObjectLogAFXP objLog = TestInputs.objectLog(T0_NS + tdiAfterT0 * Params.TDI_TO_NANOSEC, 0, ROW, af1Ac,
            gClass);
        final AstroObservationImpl ao = new AstroObservationImpl();
        // Transit id and reference time are taken from the object log, so the two can be matched.
        ao.setTransitId(objLog.getTransitId());
        ao.setResRefTime(objLog.getResRefTime());
        ao.setCcdRow(ROW.getCcdRowNumber());
        ao.setGClass(gClass);
        ao.setObjectType(objectType);
        final byte[] flags = new byte[10];
        // Every strip entry gets the same acquisition flag and the same distance to the last
        // charge injection.
        Arrays.fill(flags, (byte) AstroObservationDmUtils.ACQ_WIDE_WINDOW);
        ao.setCcdAcqFlags(flags);
        final short[] distToLastCi = new short[10];
        Arrays.fill(distToLastCi, distToCi);
        ao.setDistToLastCi(distToLastCi);
        ao.setAcWinCoord(new byte[10]);
        TestInputs.placeWindows(ao, objLog, ROW, (strip, sws) -> {
            final int[] samples = new int[sws.getTotalSamples()];
            for (int i = 0; i < samples.length; i++) {
                // Values 1010 to 1016, repeating. They do not enter the predicted bias.
                samples[i] = (int) BIAS + 10 + i % 7;
            }
            return samples;
        });
        objLogs.add(objLog);
        aos.add(ao);
        return ao;
    }

    /** ROW1 SM, AF parameters: common baselines, a constant AF2-AF9 ITPA LUT, no glitch or flush offsets. */
    private static BiasNUCalibrationLibrary library() {
        final Range<Long> always = Range.between(0L, Long.MAX_VALUE);
        final List<DeviceParam03> params = new ArrayList<DeviceParam03>();
        // The nominal SM strips plus all AF strips of the row, AF1 included.
        final List<CCD_STRIP> strips = new ArrayList<CCD_STRIP>(Arrays.asList(CCD_ROW.getNominalSmStrips()));
        strips.addAll(Arrays.asList(ROW.getAfStrips()));
        for (CCD_STRIP strip : strips) {
            final DeviceParam03 p = BiasNonUniformityDefaultUtils.getDefaultDeviceParam03(ROW, strip,
                (byte) (strip.isSm() ? 2 : 1), (byte) 0, always, DeviceParam03.class);
            if (strip.isSm() || strip.isAf1()) {
                // A constant baseline of 4 at any binning, with no ITPA.
                p.getCommonBaseline()[0].setCoeffs(new double[] { SM_AF1_CB });
                p.setIntraTdiPhaseAnomaly(new IntraTdiPhaseAnomalyParam03Impl((byte) 3, null, null));
            } else {
                // Gradient, then offset: 20 + 0.5 (b - 1) at AC binning b.
                p.getCommonBaseline()[0].setCoeffs(new double[] { AF_CB_GRADIENT, AF_CB_OFFSET });
                p.getCommonBaseline()[0].getFitParams().setCovar(new double[2][2]);
                final int size = BiasNonUniformityUtils.getMaxItpaLutSize(INSTRUMENT.AF, false);
                final float[] lut = new float[size];
                Arrays.fill(lut, AF_ITPA);
                // A constant ITPA of 2.5 at every LUT entry.
                p.setIntraTdiPhaseAnomaly(new IntraTdiPhaseAnomalyParam03Impl((byte) 3, lut, new float[size]));
            }
            params.add(p);
        }
        final BiasNUCalibrationLibrary lib = new BiasNUCalibrationLibraryImpl();
        lib.setDeviceParameters(params.toArray(new DeviceParam03[0]));
        // The library applies from time 0, before every transit.
        lib.setObmtStartTime(0L);
        return lib;
    }

    private static List<BiasRecordDt> biasRecords() {
        final List<BiasRecordDt> recs = new ArrayList<BiasRecordDt>();
        for (CCD_STRIP strip : CCD_STRIP.values()) {
            // Prescan records for every SM, AF and XP strip: constant BIAS for all times, gain
            // 0.25, noise 8.
            if (strip.isSm() || strip.isAf() || strip.isXp()) {
                recs.add(TestInputs.nominalPrescan(Device.of(ROW, strip), Range.between(0L, Long.MAX_VALUE), BIAS, 0.25f,
                    8.0f));
            }
        }
        return recs;
    }

    private static List<AcShifts> acShifts() {
        final AcShiftsImpl shifts = new AcShiftsImpl();
        shifts.setCcdRow(ROW.getCcdRowNumber());
        // 0.1 revolution before T0 and all zero, so windows sit where the object logs put them.
        shifts.setTime(T0_NS - TimeUtil.getApproxObmtNsFromRev(0.1));
        shifts.setShiftFov1(new short[9]);
        shifts.setShiftFov2(new short[9]);
        return Collections.<AcShifts> singletonList(shifts);
    }
}
