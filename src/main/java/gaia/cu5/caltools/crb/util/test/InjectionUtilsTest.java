/*
 * Checks how InjectionUtils folds a charge-injection distance plus a TDI index into one injection
 * period. A nominal profile record is built once, and its injection period feeds every call. Each
 * case sets a distance and index, then compares the folded result with a hand-computed value.
 * Together the cases show results landing in 1..period: a sum equal to the period stays at the
 * period instead of becoming 0.
 */
package gaia.cu5.caltools.crb.util.test;

import gaia.cu1.mdb.cu3.fl.dm.CiProfileRecordDt;
import gaia.cu1.mdb.cu3.fl.dm.CiProfileRecordStatus;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu5.caltools.crb.util.InjectionUtils;
import gaia.cu5.caltools.crb.util.recordutils.CiProfileRecordDefaultUtils;
import gaia.cu5.caltools.util.CalibrationToolsTestCase;

import org.apache.commons.lang3.Range;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.junit.Assert;
import org.junit.Test;

/**
 * Unit tests for {@link InjectionUtils}.
 */
public class InjectionUtilsTest extends CalibrationToolsTestCase {

    private static final String WRONG_CALIBRATION_TOOLS_DISTANCE_TO_LAST_CHARGE_INJECTION = "Wrong Calibration Tools distance to last charge injection.";

    /**
     * Tests method
     * <code>InjectionUtils.getDistToLastCiFolded(short, injectionPeriod, int)</code>
     * for the device ROW1/AF3 with an injection period of 2000 TDI lines.
     */
    @Test
    public void testTdiLineDistToLastCi(){

        // Nominal charge injection profile record for the device:
        Pair<CCD_ROW, CCD_STRIP> device = new ImmutablePair<>(CCD_ROW.ROW1, CCD_STRIP.AF3);
        // Covers every non-negative time, so the record is not limited to any window.
        Range<Long> timeRange = Range.between(0L, Long.MAX_VALUE);
        // The second value, 2000, is the period that all expected values below are worked out
        // against.
        Pair<Short, Integer> injectionLengthPeriod = new ImmutablePair<>((short)4, 2000);
        CiProfileRecordStatus injectionRecordStatus = CiProfileRecordStatus.MEASURED;
        double nominalInjectionLevel = 18000;

        // Only the injection period of this record is read by the cases that follow.
        CiProfileRecordDt injectionRecordDt = CiProfileRecordDefaultUtils.getNominalCiProfileRecord( device, timeRange, injectionLengthPeriod, injectionRecordStatus, nominalInjectionLevel);

        // 1/4: negative mdbCiDist
        short mdbCiDist = -4;
        int tdiIndex = 0;
        // A negative distance is shifted up by one period: -4 + 2000 = 1996.
        short expectedCiDist = (short)1996;
        short actualCiDist = InjectionUtils.getDistToLastCiFolded( mdbCiDist, injectionRecordDt.getInjectionPeriod(), tdiIndex);
        Assert.assertEquals(WRONG_CALIBRATION_TOOLS_DISTANCE_TO_LAST_CHARGE_INJECTION, expectedCiDist, actualCiDist);

        // 2/4: negative mdbCiDist
        mdbCiDist = -9;
        tdiIndex = 0;
        // -9 + 2000 = 1991, the same shift as the case above.
        expectedCiDist = (short)1991;
        actualCiDist = InjectionUtils.getDistToLastCiFolded( mdbCiDist, injectionRecordDt.getInjectionPeriod(), tdiIndex);
        Assert.assertEquals(WRONG_CALIBRATION_TOOLS_DISTANCE_TO_LAST_CHARGE_INJECTION, expectedCiDist, actualCiDist);

        // 3/4: positive mdbCiDist whose sum with the TDI index exceeds the injection period
        mdbCiDist = 1990;
        tdiIndex = 11;
        // 1990 + 11 = 2001, one past the period, so it folds back to 1.
        expectedCiDist = (short)1;
        actualCiDist = InjectionUtils.getDistToLastCiFolded( mdbCiDist, injectionRecordDt.getInjectionPeriod(), tdiIndex);
        Assert.assertEquals(WRONG_CALIBRATION_TOOLS_DISTANCE_TO_LAST_CHARGE_INJECTION, expectedCiDist, actualCiDist);

        // 4/4: various positive mdbCiDist and TDI index combinations
        mdbCiDist = 1990;
        tdiIndex = 10;
        // 1990 + 10 = 2000 equals the period and is kept as 2000, not wrapped to 0.
        expectedCiDist = (short)2000;
        actualCiDist = InjectionUtils.getDistToLastCiFolded( mdbCiDist, injectionRecordDt.getInjectionPeriod(), tdiIndex);
        Assert.assertEquals(WRONG_CALIBRATION_TOOLS_DISTANCE_TO_LAST_CHARGE_INJECTION, expectedCiDist, actualCiDist);

        mdbCiDist = 1990;
        tdiIndex = 7;
        // 1990 + 7 = 1997 is inside the period, so it passes through unchanged.
        expectedCiDist = (short)1997;
        actualCiDist = InjectionUtils.getDistToLastCiFolded( mdbCiDist, injectionRecordDt.getInjectionPeriod(), tdiIndex);
        Assert.assertEquals(WRONG_CALIBRATION_TOOLS_DISTANCE_TO_LAST_CHARGE_INJECTION, expectedCiDist, actualCiDist);

        mdbCiDist = 1986;
        tdiIndex = 0;
        // With a zero TDI index, a distance already inside the period is returned as given.
        expectedCiDist = (short)1986;
        actualCiDist = InjectionUtils.getDistToLastCiFolded( mdbCiDist, injectionRecordDt.getInjectionPeriod(), tdiIndex);
        Assert.assertEquals(WRONG_CALIBRATION_TOOLS_DISTANCE_TO_LAST_CHARGE_INJECTION, expectedCiDist, actualCiDist);
    }
}
