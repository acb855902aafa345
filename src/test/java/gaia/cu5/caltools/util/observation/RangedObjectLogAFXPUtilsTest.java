/*
 * Tests that AL window coordinates from object logs match values rebuilt from the same CDB calls
 * at the AF1 time, that a time outside the constructor range raises GaiaException, and how
 * ObjectLogAFXPSelector sorts logs by CCD row and strip. The helper builds each log, and each
 * expected value is recomputed inline so it follows the CDB contents.
 */
package gaia.cu5.caltools.util.observation;

import gaia.cu1.mdb.cdb.vpu.parameters.algorithmsparameters.operationalmode.dm.DynAlShift;
import gaia.cu1.mdb.cu3.idt.raw.dm.ObjectLogAFXP;
import gaia.cu1.mdb.cu3.idt.raw.dmimpl.ObjectLogAFXPImpl;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.satellite.Params;
import gaia.cu1.tools.satellite.calibration.data.CdbDataManager;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu1.tools.satellite.telemetry.TransitIdParser;
import gaia.cu1.tools.util.GaiaFactory;
import gaia.cu5.caltools.util.CalibrationToolsTestCase;
import gaia.cu5.caltools.util.TimeUtil;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;

/**
 * AL window coordinates of object logs from calibrations read for a time range, and object logs grouped by
 * device. An SM or AF window of L acquired lines is centred on AF1 TDI + AL phasing (+ SM parity); an XP window of
 * 60 lines starts 28 lines before AF1 TDI + dynamic AL shift - (XP offset + shift) mod 4 + AL phasing.
 */
public class RangedObjectLogAFXPUtilsTest extends CalibrationToolsTestCase {

    private static final long T0 = TimeUtil.getApproxObmtNsFromRev(1000.25);

    /**
     * Transit id and resRefTime both come from the OBMT divided by 50, with FOV 0; resRefTime
     * keeps its low six bits.
     */
    private static ObjectLogAFXP log(long af1Obmt, int row, int af1Ac, int gClass, int spVariant, long xpOffset) {
        ObjectLogAFXPImpl o = new ObjectLogAFXPImpl();
        o.setTransitId(TransitIdParser.generateTransitId(af1Obmt / 50, (byte) 0, (byte) row, (short) af1Ac));
        o.setResRefTime((short) ((af1Obmt / 50) & 63));
        o.setGClass((byte) gClass);
        o.setSpVariant((byte) spVariant);
        o.setXpOffset(xpOffset);
        return o;
    }

    @Test
    public void windowAlCoordsOverARange() throws GaiaException {
        CdbDataManager cdb = GaiaFactory.getCdbDataManager();
        long af1Tdi = T0 / Params.TDI_TO_NANOSEC;
        ObjectLogAFXP ol = log(T0, 4, 900, 0, 0x18, 5);
        // The range runs 1000000000 either side of T0, so the AF1 time T0 lies inside it.
        RangedObjectLogAFXPUtils utils = new RangedObjectLogAFXPUtils(T0 - 1000000000L, T0 + 1000000000L);

        // An 18-line AF window centred on the reference line starts 9 lines before it and ends 17
        // lines after that start.
        long af5 = af1Tdi + cdb.getAlPhasingOffset(CCD_ROW.ROW4, CCD_STRIP.AF5, T0) - 9;
        Assert.assertArrayEquals(new long[] { af5, af5 + 17 }, utils.getWindowAlCoords(ol, CCD_STRIP.AF5));

        // FOV1 is seen by SM1
        long smPhasing = cdb.getAlPhasingOffset(CCD_ROW.ROW4, CCD_STRIP.SM1, T0);
        // The parity term uses the XP offset 5; Java keeps the sign, so phasing 2 gives +1 and
        // phasing 8 gives (5-8)%2 = -1.
        long sm = af1Tdi + smPhasing + (5 - smPhasing) % 2 - 40;
        Assert.assertArrayEquals(new long[] { sm, sm + 79 }, utils.getWindowAlCoords(ol, CCD_STRIP.SM1));

        // The indices are FOV 0, XP strip 1 (BP is 0) and the AF1 AC coordinate 900.
        short dyn = cdb.getVpuParameter(DynAlShift.class, CCD_ROW.ROW4, T0, true).getDynAlShift()[0][1][900];
        // For example, dyn 6 gives (5+6)%4 = 3, so the reference is af1Tdi + 3 + phasing, and the
        // 60 lines run from 28 before it to 59 after that start.
        long rp = af1Tdi + dyn - (5 + dyn) % 4 + cdb.getAlPhasingOffset(CCD_ROW.ROW4, CCD_STRIP.RP, T0) - 28;
        Assert.assertArrayEquals(new long[] { rp, rp + 59 }, utils.getWindowAlCoords(ol, CCD_STRIP.RP));

        // the coordinates read directly from the CDB at the AF1 time agree
        Assert.assertArrayEquals(utils.getWindowAlCoords(ol, CCD_STRIP.RP),
                ObjectLogAFXPUtils.getWindowCoords(ol, CCD_STRIP.RP).getLeft());
    }

    @Test(expected = GaiaException.class)
    public void timeOutsideTheRange() throws GaiaException {
        // The range ends one before T0, so the AF1 time falls just outside it.
        new RangedObjectLogAFXPUtils(T0 - 1000000000L, T0 - 1L).getWindowAlCoords(log(T0, 4, 900, 0, 0, 0),
                CCD_STRIP.AF5);
    }

    @Test
    public void objectLogsByDevice() {
        ObjectLogAFXP bpOnly = log(T0, 2, 100, 1, 0x08, 0);
        ObjectLogAFXP bpRp = log(T0, 2, 300, 1, 0x18, 0);
        ObjectLogAFXP none = log(T0, 6, 500, 1, 0x01, 0);
        ObjectLogAFXPSelector selector = new ObjectLogAFXPSelector(Arrays.asList(bpOnly, bpRp, none));

        // Both row-2 logs are returned for an AF strip, whatever their SP variant.
        Assert.assertEquals(Arrays.asList(bpOnly, bpRp), selector.getObjectLogsForDevice(CCD_ROW.ROW2, CCD_STRIP.AF7));
        Assert.assertEquals(Arrays.asList(bpOnly, bpRp), selector.getObjectLogsForDevice(CCD_ROW.ROW2, CCD_STRIP.BP));
        // Only the 0x18 log reaches RP, while 0x08 alone reaches BP.
        Assert.assertEquals(Collections.singletonList(bpRp), selector.getObjectLogsForDevice(CCD_ROW.ROW2, CCD_STRIP.RP));
        Assert.assertEquals(Collections.singletonList(none), selector.getObjectLogsForDevice(CCD_ROW.ROW6, CCD_STRIP.AF1));
        Assert.assertTrue(selector.getObjectLogsForDevice(CCD_ROW.ROW6, CCD_STRIP.RP).isEmpty());
        // SM1 yields null here, not an empty list.
        Assert.assertNull(selector.getObjectLogsForDevice(CCD_ROW.ROW2, CCD_STRIP.SM1));

        // A null list builds an empty selector that answers with an empty list rather than
        // throwing.
        List<ObjectLogAFXP> fromNull = new ObjectLogAFXPSelector(null).getObjectLogsForDevice(CCD_ROW.ROW1,
                CCD_STRIP.AF1);
        Assert.assertTrue(fromNull.isEmpty());
    }
}
