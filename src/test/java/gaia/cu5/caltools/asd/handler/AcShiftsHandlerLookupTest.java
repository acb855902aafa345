package gaia.cu5.caltools.asd.handler;

import gaia.cu1.mdb.cu3.idt.raw.dm.AcShifts;
import gaia.cu1.mdb.cu3.idt.raw.dmimpl.AcShiftsImpl;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu1.tools.satellite.definitions.FOV;

import java.util.Arrays;

import org.junit.Assert;
import org.junit.Test;

/**
 * AC shift of a channel at a time: the shift of the latest record of the row at or before the time.
 */
public class AcShiftsHandlerLookupTest {

    private static final long T1 = 1_000_000_000_000L;
    private static final long T2 = 2_000_000_000_000L;

    /** Shifts of FOV1 are base + channel index (SM, AF2..AF9 at 0..8), of FOV2 the negatives. */
    private static AcShifts shifts(CCD_ROW row, long time, int base) {
        short[] fov1 = new short[9];
        short[] fov2 = new short[9];
        for (int i = 0; i < 9; i++) {
            // With base 10 the FOV1 shifts are 10..18, so AF5 at index 4 gives 14 and FOV2 gives
            // -14.
            fov1[i] = (short) (base + i);
            fov2[i] = (short) -(base + i);
        }
        AcShiftsImpl s = new AcShiftsImpl();
        s.setCcdRow(row.getCcdRowNumber());
        s.setTime(time);
        s.setShiftFov1(fov1);
        s.setShiftFov2(fov2);
        return s;
    }

    @Test
    public void shiftOfChannelAtTime() throws GaiaException {
        // Records are given out of time order, so the lookups below only pass if the handler picks
        // records by time, not by list position.
        AcShiftsHandler h = new AcShiftsHandler(
            Arrays.asList(shifts(CCD_ROW.ROW3, T2, 20), shifts(CCD_ROW.ROW3, T1, 10), shifts(CCD_ROW.ROW6, T1, 50)));

        Assert.assertEquals(10 + 4, h.getAcShift(FOV.FOV1, CCD_ROW.ROW3, CCD_STRIP.AF5, T1));
        // Between records the earlier one holds.
        Assert.assertEquals(10 + 4, h.getAcShift(FOV.FOV1, CCD_ROW.ROW3, CCD_STRIP.AF5, T2 - 1));
        // AF9_WFS is index 8, the last of the nine channels: 20 + 8 = 28.
        Assert.assertEquals(20 + 8, h.getAcShift(FOV.FOV1, CCD_ROW.ROW3, CCD_STRIP.AF9_WFS, T2 + 5));
        // SM2 is index 0, and FOV2 holds the negatives: -(20 + 0).
        Assert.assertEquals(-(20 + 0), h.getAcShift(FOV.FOV2, CCD_ROW.ROW3, CCD_STRIP.SM2, T2));
        Assert.assertEquals(-(50 + 1), h.getAcShift(FOV.FOV2, CCD_ROW.ROW6, CCD_STRIP.AF2, T2));
        // AF1 and the no-motion field of view are never shifted.
        Assert.assertEquals(0, h.getAcShift(FOV.FOV1, CCD_ROW.ROW3, CCD_STRIP.AF1, T2));
        Assert.assertEquals(0, h.getAcShift(FOV.FOV4, CCD_ROW.ROW3, CCD_STRIP.AF5, T2));

        // Counts and time ranges are kept per row: ROW3 has two records spanning T1 to T2.
        Assert.assertEquals(Integer.valueOf(2), h.getDevicesAndCount().get(CCD_ROW.ROW3));
        Assert.assertEquals(Long.valueOf(T1), h.getDevicesAndRange().get(CCD_ROW.ROW3).getMinimum());
        Assert.assertEquals(Long.valueOf(T2), h.getDevicesAndRange().get(CCD_ROW.ROW3).getMaximum());
    }

    @Test
    public void noShiftBeforeFirstRecordOrForRowWithoutRecords() throws GaiaException {
        AcShiftsHandler h = new AcShiftsHandler(Arrays.asList(shifts(CCD_ROW.ROW3, T1, 10)));
        assertNoShift(h, CCD_ROW.ROW3, T1 - 1);
        assertNoShift(h, CCD_ROW.ROW1, T1);
        // No records at all is accepted; only unshifted channels can then be asked for.
        AcShiftsHandler empty = new AcShiftsHandler(null);
        Assert.assertTrue(empty.getAcShifts().isEmpty());
        Assert.assertEquals(0, empty.getAcShift(FOV.FOV2, CCD_ROW.ROW3, CCD_STRIP.AF1, T1));
        assertNoShift(empty, CCD_ROW.ROW3, T1);
    }

    /**
     * Fails unless the lookup throws GaiaException; AF3 of FOV1 needs a record at or before the
     * time.
     */
    private static void assertNoShift(AcShiftsHandler h, CCD_ROW row, long time) {
        try {
            h.getAcShift(FOV.FOV1, row, CCD_STRIP.AF3, time);
            Assert.fail("shift served for " + row + " at " + time);
        } catch (GaiaException e) {
            // expected
        }
    }
}
