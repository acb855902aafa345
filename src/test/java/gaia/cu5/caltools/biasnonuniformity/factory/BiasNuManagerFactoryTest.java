package gaia.cu5.caltools.biasnonuniformity.factory;

import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.DeviceParam03;
import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dmimpl.IntraTdiPhaseAnomalyParam03Impl;
import gaia.cu1.mdb.cu3.fl.dm.BiasNUCalibrationLibrary;
import gaia.cu1.mdb.cu3.fl.dmimpl.BiasNUCalibrationLibraryImpl;
import gaia.cu1.mdb.cu3.idt.raw.dm.AcShifts;
import gaia.cu1.mdb.cu3.idt.raw.dm.ObjectLogAFXP;
import gaia.cu1.mdb.cu3.idt.raw.dmimpl.AcShiftsImpl;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.satellite.Params;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu1.tools.satellite.definitions.INSTRUMENT;
import gaia.cu5.caltools.biasnonuniformity.manager.BiasNuManager;
import gaia.cu5.caltools.biasnonuniformity.status.BiasNuModelStatus;
import gaia.cu5.caltools.biasnonuniformity.util.BiasNonUniformityDefaultUtils;
import gaia.cu5.caltools.biasnonuniformity.util.BiasNonUniformityUtils;
import gaia.cu5.caltools.dm.Command;
import gaia.cu5.caltools.infra.dataset.Device;
import gaia.cu5.caltools.infra.exception.CalibrationToolsInvalidDataException;
import gaia.cu5.caltools.util.CalibrationToolsTestCase;
import gaia.cu5.caltools.util.TestInputs;
import gaia.cu5.caltools.util.TimeUtil;
import gaia.cu5.caltools.util.observation.ObjectLogAFXPUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.Range;
import org.apache.commons.lang3.tuple.Pair;
import org.junit.Assert;
import org.junit.Test;

/**
 * BiasNonUniformityFactory.getNewBiasNuManager turns NU libraries, object logs and AC shifts into a
 * BiasNuManager that gives, per device and TDI line, the readout commands and the NU offset of each sample.
 * <p>
 * The ROW1 device parameters have no glitch or flush offsets, so a sample's offset is the common baseline at its AC
 * binning plus the ITPA LUT value (constant here).
 * </p>
 */
public class BiasNuManagerFactoryTest extends CalibrationToolsTestCase {

    /**
     * Only ROW1 is in the library. ROW2 is used further down as the uncovered row.
     */
    private static final CCD_ROW ROW = CCD_ROW.ROW1;

    /** Start of the object logs: revolution 3000. */
    private static final long T0_NS = TimeUtil.getApproxObmtNsFromRev(3000.0);

    /**
     * The AF5 common baseline is 20 + 0.5 (b - 1) at AC binning b: 20 at b = 1 and 25.5 at b = 12.
     */
    private static final double AF5_CB_GRADIENT = 0.5;
    private static final double AF5_CB_OFFSET = 20.0;
    /**
     * Added to every AF5 sample, giving a total of 22.5 at binning 1 and 28.0 at binning 12.
     */
    private static final float AF5_ITPA = 2.5f;
    private static final double AF1_CB = 4.0;
    private static final double SM1_CB = 7.0;
    /**
     * SM1 baseline of the library that starts later, used in the applicability test.
     */
    private static final double SM1_CB_LATER = 9.0;

    /** AC shift of AF5 in FOV1 [pixels]. */
    private static final short AF5_AC_SHIFT = 3;

    @Test
    public void testOffsetsAndCommandsPerTdiLine() throws GaiaException {
        final List<ObjectLogAFXP> objLogs = new ArrayList<ObjectLogAFXP>();
        // 2D window (SP1 class 0: AF class 0, 12 samples of 1 pixel) and 1D window (class 2: AF class 1, one
        // sample of 12 pixels), 30 TDI lines apart.
        objLogs.add(objectLog(0, (short) 300, (byte) 0));
        objLogs.add(objectLog(30, (short) 400, (byte) 2));

        // One library applies from time 0. The final false leaves errors out, as checked below.
        final BiasNuManager<DeviceParam03> manager = BiasNonUniformityFactory.getNewBiasNuManager(
            new BiasNUCalibrationLibrary[] { library(SM1_CB) }, new long[] { 0L }, objLogs, acShifts(), false);

        final Device af5 = Device.of(ROW, CCD_STRIP.AF5);
        // AC binning of each window in objLogs order: 12 samples of 1 pixel, then one sample of 12
        // pixels.
        final int[] binnings = { 1, 12 };
        for (int w = 0; w < objLogs.size(); w++) {
            final Pair<long[], short[]> coords = ObjectLogAFXPUtils.getWindowCoords(objLogs.get(w), CCD_STRIP.AF5);
            // Three lines past the window's first TDI line, so the line is inside the window.
            final long line = coords.getLeft()[0] + 3;
            final int binning = binnings[w];
            // Gives 22.5 for the 2D window and 28.0 for the 1D one.
            final double expected = AF5_CB_OFFSET + AF5_CB_GRADIENT * (binning - 1) + AF5_ITPA;
            Assert.assertEquals(BiasNuModelStatus.FULL, manager.getBiasNuModelStatus(af5, line));

            // The line reads the two prescans, a braking sample, then the window moved by the AC shift.
            final List<Command> commands = manager.getCommandsForTdiLine(af5, line);
            // Two prescans and a braking sample, then 12 / binning source samples: 15 commands for
            // the 2D window and 4 for the 1D one.
            Assert.assertEquals(3 + 12 / binning, commands.size());
            Assert.assertEquals(Command.CommandType.PRESCAN, commands.get(0).getType());
            Assert.assertEquals(Command.CommandType.BRAKING, commands.get(2).getType());
            // The window starts AF5_AC_SHIFT = 3 pixels further in AC than the object log puts it.
            final short firstAc = (short) (coords.getRight()[0] + AF5_AC_SHIFT);
            final Map<Short, Double[]> offsets = manager.getBiasNuOffSetMapForTdiLine(af5, line);
            for (int k = 0; k < 12 / binning; k++) {
                final Command sample = commands.get(3 + k);
                Assert.assertEquals(Command.CommandType.SOURCE, sample.getType());
                // Samples are contiguous: sample k starts k * binning pixels after the first one.
                Assert.assertEquals(firstAc + k * binning, sample.getSampleAcStart());
                Assert.assertEquals(binning, sample.getSampleAcBinning());
                // The offset map is keyed by each sample's AC start.
                Assert.assertEquals(expected, offsets.get(sample.getSampleAcStart())[0], 1e-9);
            }
            Assert.assertEquals(expected, manager.getBiasNuOffsetForTdiLineAndAcPos(af5, line, firstAc)[0], 1e-9);
            // Errors were not asked for.
            Assert.assertEquals(Double.MIN_VALUE, offsets.get(firstAc)[1], 0.0);
        }

        // AF1: the common baseline at every sample of the (unshifted) window.
        final ObjectLogAFXP first = objLogs.get(0);
        final Pair<long[], short[]> af1Coords = ObjectLogAFXPUtils.getWindowCoords(first, CCD_STRIP.AF1);
        final Device af1 = Device.of(ROW, CCD_STRIP.AF1);
        final long af1Line = af1Coords.getLeft()[0] + 1;
        // AF1 has a single coefficient and no ITPA LUT, so the value must match exactly.
        Assert.assertEquals(AF1_CB,
            manager.getBiasNuOffsetForTdiLineAndAcPos(af1, af1Line, af1Coords.getRight()[0])[0], 0.0);

        // Outside the object logs AF5 has its common baseline only; SM is always fully modelled.
        final long before = af5Coords(first)[0] - 10000;
        Assert.assertEquals(BiasNuModelStatus.COMMONBASELINE, manager.getBiasNuModelStatus(af5, before));
        // Without a window, the common baseline equals the offset coefficient alone, with no ITPA
        // added.
        Assert.assertEquals(AF5_CB_OFFSET, manager.getBiasNuCommonBaseline(af5, before)[0], 0.0);
        final Device sm1 = Device.of(ROW, CCD_STRIP.SM1);
        Assert.assertEquals(BiasNuModelStatus.FULL, manager.getBiasNuModelStatus(sm1, before));
        // Any AC position gives SM1's constant baseline.
        Assert.assertEquals(SM1_CB, manager.getBiasNuOffsetForTdiLineAndAcPos(sm1, before, (short) 1000)[0], 1e-9);
    }

    @Test
    public void testLibrariesFollowTheirApplicabilityTimes() throws GaiaException {
        // The second library starts 1000 TDI lines after T0.
        final long laterNs = T0_NS + 1000 * Params.TDI_TO_NANOSEC;
        final List<BiasNUCalibrationLibrary> libs = new ArrayList<BiasNUCalibrationLibrary>();
        libs.add(library(SM1_CB));
        libs.add(library(SM1_CB_LATER));
        // Start times are set in the same order as the list.
        libs.get(0).setObmtStartTime(T0_NS);
        libs.get(1).setObmtStartTime(laterNs);
        final List<ObjectLogAFXP> objLogs = Collections.singletonList(objectLog(0, (short) 300, (byte) 0));
        final BiasNuManager<DeviceParam03> manager = BiasNonUniformityFactory.getNewBiasNuManager(libs, objLogs,
            acShifts(), false);

        final Device sm1 = Device.of(ROW, CCD_STRIP.SM1);
        final long laterTdi = laterNs / Params.TDI_TO_NANOSEC;
        // One line before laterTdi is still served by the first library; laterTdi itself is served
        // by the second.
        Assert.assertEquals(SM1_CB, manager.getBiasNuOffsetForTdiLineAndAcPos(sm1, laterTdi - 1, (short) 500)[0], 1e-9);
        Assert.assertEquals(SM1_CB_LATER, manager.getBiasNuOffsetForTdiLineAndAcPos(sm1, laterTdi, (short) 500)[0],
            1e-9);
        // SM takes the first library before any applies; AF5 does not.
        Assert.assertEquals(SM1_CB, manager.getBiasNuOffsetForTdiLineAndAcPos(sm1, 0L, (short) 500)[0], 1e-9);
        final Device af5 = Device.of(ROW, CCD_STRIP.AF5);
        try {
            // Time 0 comes before T0_NS, where the first library starts.
            manager.getBiasNuCommonBaseline(af5, 0L);
            Assert.fail("no AF5 library applies before the first one starts");
        } catch (CalibrationToolsInvalidDataException e) {
            // expected
        }

        // A device that no library covers has no model.
        final Device uncovered = Device.of(CCD_ROW.ROW2, CCD_STRIP.AF5);
        // The status query gives NONE rather than throwing; the offset lookup below does throw.
        Assert.assertEquals(BiasNuModelStatus.NONE, manager.getBiasNuModelStatus(uncovered, laterTdi));
        try {
            manager.getBiasNuOffsetForTdiLineAndAcPos(uncovered, laterTdi, (short) 500);
            Assert.fail("ROW2 AF5 is in no library");
        } catch (CalibrationToolsInvalidDataException e) {
            // The message names the record it could not find.
            Assert.assertTrue(e.getMessage().contains("Could not find record"));
        }
    }

    /** ROW1 SM1, AF1 and AF5 parameters: common baselines, no glitch or flush offsets, a constant AF5 ITPA LUT. */
    private static BiasNUCalibrationLibrary library(double sm1Cb) {
        // Device parameters are valid for all non-negative times.
        final Range<Long> always = Range.between(0L, Long.MAX_VALUE);
        final DeviceParam03 sm1 = BiasNonUniformityDefaultUtils.getDefaultDeviceParam03(ROW, CCD_STRIP.SM1, (byte) 2,
            (byte) 0, always, DeviceParam03.class);
        // A single coefficient, so the baseline does not depend on the AC binning.
        sm1.getCommonBaseline()[0].setCoeffs(new double[] { sm1Cb });
        // Null LUTs mean no ITPA offset for SM1.
        sm1.setIntraTdiPhaseAnomaly(new IntraTdiPhaseAnomalyParam03Impl((byte) 3, null, null));

        final DeviceParam03 af1 = BiasNonUniformityDefaultUtils.getDefaultDeviceParam03(ROW, CCD_STRIP.AF1, (byte) 1,
            (byte) 0, always, DeviceParam03.class);
        af1.getCommonBaseline()[0].setCoeffs(new double[] { AF1_CB });
        af1.setIntraTdiPhaseAnomaly(new IntraTdiPhaseAnomalyParam03Impl((byte) 3, null, null));

        final DeviceParam03 af5 = BiasNonUniformityDefaultUtils.getDefaultDeviceParam03(ROW, CCD_STRIP.AF5, (byte) 1,
            (byte) 0, always, DeviceParam03.class);
        // Gradient first, then offset, matching the formula at AF5_CB_GRADIENT.
        af5.getCommonBaseline()[0].setCoeffs(new double[] { AF5_CB_GRADIENT, AF5_CB_OFFSET });
        // A 2 x 2 covariance for the two coefficients, all zero.
        af5.getCommonBaseline()[0].getFitParams().setCovar(new double[2][2]);
        final int size = BiasNonUniformityUtils.getMaxItpaLutSize(INSTRUMENT.AF, false);
        final float[] lut = new float[size];
        // A constant LUT makes the ITPA offset 2.5 whichever entry is picked.
        Arrays.fill(lut, AF5_ITPA);
        af5.setIntraTdiPhaseAnomaly(new IntraTdiPhaseAnomalyParam03Impl((byte) 3, lut, new float[size]));

        final BiasNUCalibrationLibrary lib = new BiasNUCalibrationLibraryImpl();
        lib.setDeviceParameters(new DeviceParam03[] { sm1, af1, af5 });
        return lib;
    }

    /** Object log of a ROW1 FOV1 transit the given number of TDI lines after {@link #T0_NS}. */
    private static ObjectLogAFXP objectLog(int tdiAfterT0, short af1Ac, byte gClass) {
        // Each TDI line after T0 adds Params.TDI_TO_NANOSEC to the object log time.
        return TestInputs.objectLog(T0_NS + tdiAfterT0 * Params.TDI_TO_NANOSEC, 0, ROW, af1Ac, gClass);
    }

    /** AC shifts of ROW1 from before the object logs: AF5 in FOV1 only. */
    private static List<AcShifts> acShifts() {
        final AcShiftsImpl shifts = new AcShiftsImpl();
        shifts.setCcdRow(ROW.getCcdRowNumber());
        // 0.1 revolution before T0, so the shifts precede every object log.
        shifts.setTime(T0_NS - TimeUtil.getApproxObmtNsFromRev(0.1));
        final short[] fov1 = new short[9];
        // Index 0 is AF1, so AF5 is index 4.
        fov1[CCD_STRIP.AF5.getCcdStripNumber() - CCD_STRIP.AF1.getCcdStripNumber()] = AF5_AC_SHIFT;
        shifts.setShiftFov1(fov1);
        // FOV2 gets no shift.
        shifts.setShiftFov2(new short[9]);
        return Collections.<AcShifts> singletonList(shifts);
    }

    private static long[] af5Coords(ObjectLogAFXP objLog) throws GaiaException {
        return ObjectLogAFXPUtils.getWindowCoords(objLog, CCD_STRIP.AF5).getLeft();
    }
}
