package gaia.cu5.caltools.cti.manager;

import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.DeviceParam03;
import gaia.cu1.mdb.cu3.fl.dm.BiasNUCalibrationLibrary;
import gaia.cu1.mdb.cu3.fl.dm.ODCLibraryStatus;
import gaia.cu1.mdb.cu3.fl.dm.ODCQualificationStatus;
import gaia.cu1.mdb.cu3.fl.dmimpl.BiasNUCalibrationLibraryImpl;
import gaia.cu1.mdb.cu3.id.dm.BiasRecordDt;
import gaia.cu1.mdb.cu3.idt.raw.dm.AcShifts;
import gaia.cu1.mdb.cu3.idu.cti.dm.DeviceSerialCdmParameters;
import gaia.cu1.mdb.cu3.idu.cti.dm.SerialCdmParameterLibrary;
import gaia.cu1.mdb.cu3.idt.raw.dm.ObjectLogAFXP;
import gaia.cu1.mdb.cu3.idt.raw.dmimpl.AcShiftsImpl;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu5.caltools.bias.factory.BiasFactory;
import gaia.cu5.caltools.bias.manager.BiasManager;
import gaia.cu5.caltools.biasnonuniformity.util.BiasNonUniformityDefaultUtils;
import gaia.cu5.caltools.cti.cdm.util.SerialCdmParameterDefaultLibraryUtil;
import gaia.cu5.caltools.cti.fitter.SCTIPostscanFitterUtil;
import gaia.cu5.caltools.cti.handler.SerialCdmParameterLibraryHandler;
import gaia.cu5.caltools.cti.util.Constants;
import gaia.cu5.caltools.infra.dataset.Device;
import gaia.cu5.caltools.util.CalibrationToolsTestCase;
import gaia.cu5.caltools.util.TestInputs;
import gaia.cu5.caltools.util.TimeUtil;
import gaia.cu5.caltools.util.observation.ObjectLogAFXPUtils;

import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.Range;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Serial CTI applied to one TDI line of a device, read out with the sampling sequence of the
 * windows that the object logs place on that line (through the bias manager).
 */
public class SerialCdmParameterLibraryManagerLineTest extends CalibrationToolsTestCase {

    private static final CCD_ROW ROW = CCD_ROW.ROW1;
    private static final Device DEV = Device.of(ROW, CCD_STRIP.AF5);
    private static final long T0_NS = TimeUtil.getApproxObmtNsFromRev(3000.0);

    /** Columns [1000, 1100) of the register hold a block of charge, all others are empty. */
    private static final int BLOCK_START = 1000;
    private static final int BLOCK_END = 1100;
    private static final double LEVEL = 10000;

    private static BiasManager biasManager;
    private static long lineObmt;

    @BeforeClass
    public static void setUpBiasManager() throws GaiaException {
        // One ROW1 FOV1 transit with an AF 2D window; the line read is the window's fourth TDI line.
        ObjectLogAFXP objLog = TestInputs.objectLog(T0_NS, 0, ROW, 300, 0);
        List<ObjectLogAFXP> objLogs = Collections.<ObjectLogAFXP> singletonList(objLog);
        // The window coordinate is counted in TDI lines, so multiplying by TDI_TO_NANOSEC gives
        // the line time in ns.
        lineObmt = (ObjectLogAFXPUtils.getWindowCoords(objLog, DEV.getCcdStrip()).getLeft()[0] + 3)
                * TimeUtil.TDI_TO_NANOSEC;

        AcShiftsImpl shifts = new AcShiftsImpl();
        shifts.setCcdRow(ROW.getCcdRowNumber());
        // The shift record is dated 0.1 revolution before the transit so that it precedes it; its
        // nine shifts for each FOV are all zero.
        shifts.setTime(T0_NS - TimeUtil.getApproxObmtNsFromRev(0.1));
        shifts.setShiftFov1(new short[9]);
        shifts.setShiftFov2(new short[9]);

        // Covers every non-negative time, so the AF non-uniformity parameters apply at lineObmt
        // whatever it is.
        Range<Long> always = Range.between(0L, Long.MAX_VALUE);
        BiasNUCalibrationLibrary nuLib = new BiasNUCalibrationLibraryImpl();
        nuLib.setObmtStartTime(0L);
        nuLib.setDeviceParameters(BiasNonUniformityDefaultUtils
                .getDefaultDeviceParam03sForAf(ROW, always, DeviceParam03.class).toArray(new DeviceParam03[0]));

        // The prescan runs from 1e12 ns before T0 to 1e12 ns after it, which covers lineObmt.
        BiasRecordDt prescan = TestInputs.constantPrescan(ROW, DEV.getCcdStrip(), T0_NS - 1_000_000_000_000L,
                T0_NS + 1_000_000_000_000L, 1000, 0.26f, 9.0);

        // The start time 0 matches the library's own obmtStartTime set above, one entry for each
        // library.
        biasManager = BiasFactory.getNewBiasManager(new BiasNUCalibrationLibrary[] { nuLib }, new long[] { 0L },
                Collections.singletonList(prescan), objLogs, Collections.<AcShifts> singletonList(shifts), false);
    }

    private static double[] blockLine() {
        double[] line = new double[Constants.SERIAL_REGISTER_ACTIVE_LENGTH];
        for (int i = BLOCK_START; i < BLOCK_END; i++) {
            line[i] = LEVEL;
        }
        return line;
    }

    /** With traps: the device parameters the postscan fit starts from; without: the default (empty) library. */
    private static SerialCdmParameterLibraryManagerImpl manager(boolean withTraps) throws GaiaException {
        SerialCdmParameterLibrary lib = SerialCdmParameterDefaultLibraryUtil.getDefaultSerialCdmParameterLibrary(0,
                ODCQualificationStatus.GOOD, ODCLibraryStatus.DEFAULT, 0L);
        if (withTraps) {
            lib.setDeviceParameters(new DeviceSerialCdmParameters[] {
                    SCTIPostscanFitterUtil.getDeviceCdm03PostscanParameters(ROW, DEV.getCcdStrip()) });
        }
        // The manager is valid for 100 TDI lines from lineObmt, so the line read at lineObmt falls
        // inside its range.
        return new SerialCdmParameterLibraryManagerImpl(lineObmt, lineObmt + 100 * TimeUtil.TDI_TO_NANOSEC,
                new SerialCdmParameterLibraryHandler(lib), biasManager, DEV);
    }

    /**
     * Traps take charge from the leading pixels of the block and give it back behind it: nothing
     * appears before the block, the first pixel of the block is short, a decaying trail follows it,
     * and all the charge comes out of the register in the end.
     */
    @Test
    public void testTrapsMoveChargeFromTheBlockIntoItsTrail() throws GaiaException {
        SerialCdmParameterLibraryManagerImpl manager = manager(true);
        double[] in = blockLine();
        manager.clockParallel(in);
        // Copied so that the comparison after the second run checks it against this first result,
        // even if the manager reuses its output array.
        double[] out = manager.lineChargesOut().clone();

        for (int i = 0; i < BLOCK_START; i++) {
            Assert.assertEquals(0.0, out[i], 0.0);
        }
        // The leading pixel must lose more than one electron to the traps, not just a rounding
        // amount.
        Assert.assertTrue(out[BLOCK_START] < LEVEL - 1);
        Assert.assertTrue(out[BLOCK_END - 1] < LEVEL);
        // The trail must fall monotonically over its first pixels: BLOCK_END beats BLOCK_END + 1,
        // which beats BLOCK_END + 5.
        Assert.assertTrue(out[BLOCK_END] > 1);
        Assert.assertTrue(out[BLOCK_END] > out[BLOCK_END + 1]);
        Assert.assertTrue(out[BLOCK_END + 1] > out[BLOCK_END + 5]);

        double totalIn = 0;
        for (double q : in) {
            totalIn += q;
        }
        double totalOut = 0;
        for (double q : manager.getReadStepOutput()) {
            totalOut += q;
        }
        // Charge is kept to a relative 1e-6: 100 pixels of 10000 e- give 1e6 e- in, so the totals
        // may differ by at most 1 e-.
        Assert.assertEquals(totalIn, totalOut, 1e-6 * totalIn);

        // The next line starts from an empty register again after a reset
        manager.reset(lineObmt / TimeUtil.TDI_TO_NANOSEC);
        manager.clockParallel(in);
        Assert.assertArrayEquals(out, manager.lineChargesOut(), 0.0);
    }

    /** The default library has no traps: the line comes out as it went in. */
    @Test
    public void testNoTrapsLeaveTheLineUnchanged() throws GaiaException {
        SerialCdmParameterLibraryManagerImpl manager = manager(false);
        double[] in = blockLine();
        // A small isolated charge far ahead of the block must also pass through untouched.
        in[20] = 3.5;
        manager.clockParallel(in);
        Assert.assertArrayEquals(in, manager.lineChargesOut(), 0.0);
    }
}
