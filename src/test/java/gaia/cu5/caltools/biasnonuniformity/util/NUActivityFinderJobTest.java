package gaia.cu5.caltools.biasnonuniformity.util;

import gaia.cu1.mdb.cdb.vpu.parameters.algorithmsparameters.commonalgoparamsforallmodes.dm.VoDefinition;
import gaia.cu1.mdb.cdb.vpu.parameters.algorithmsparameters.commonalgoparamsforallmodes.dmimpl.VoDefinitionImpl;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu5.caltools.util.CalibrationToolsTestCase;
import gaia.cu5.caltools.util.TimeUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.math.LongRange;
import org.junit.Assert;
import org.junit.Test;

/**
 * NU calibration activity periods from the VO definitions of each CCD row, with the VO pattern names the CDB
 * gives their pattern ids (stubs/cdb/cdb.txt: 0 NOMINAL, 10 AF12A, 1 XP1B, 14 HR10C).
 */
public class NUActivityFinderJobTest extends CalibrationToolsTestCase {

    private static final short NOMINAL = 0;
    private static final short AF12A = 10;
    private static final short XP1B = 1;
    private static final short HR10C = 14;

    @Test
    public void testActivitiesFromVoDefinitions() throws GaiaException {
        final List<VoDefinition> voDefs = new ArrayList<VoDefinition>();
        for (CCD_ROW row : CCD_ROW.values()) {
            // Each row starts its activities a little later than the row before and ends them later still.
            final double shift = 0.01 * row.getCcdRowNumber();
            voDefs.add(vo(row, 100.0, NOMINAL));
            voDefs.add(vo(row, 200.0 + shift, AF12A));
            voDefs.add(vo(row, 201.0 + 2 * shift, NOMINAL));
            // Two NU patterns in a row make one activity.
            voDefs.add(vo(row, 300.0 + shift, XP1B));
            voDefs.add(vo(row, 300.5 + shift, HR10C));
            voDefs.add(vo(row, 302.0 + 2 * shift, NOMINAL));
        }

        final NUActivityFinder finder = new NUActivityFinder(voDefs);

        // Each activity is one NU period; the NOMINAL VOs end them, and two consecutive NU
        // patterns do not split one.
        Assert.assertEquals(2, finder.getActivityOBMTRanges().size());
        // Over all rows: from the first row's start to the last row's end (one ns before its next VO).
        assertRange(200.01, 201.14, finder.getActivityOBMTRange(0));
        assertRange(300.01, 302.14, finder.getActivityOBMTRange(1));
        // Per row.
        assertRange(200.03, 201.06, finder.getActivityOBMTRange(0, CCD_ROW.ROW3));
        assertRange(300.07, 302.14, finder.getActivityOBMTRange(1, CCD_ROW.ROW7));

        // 150 is before, 250 between and 303 after the activities, so each maps to -1.
        Assert.assertEquals(-1, finder.getActivityIndex(TimeUtil.getApproxObmtNsFromRev(150.0)));
        Assert.assertEquals(0, finder.getActivityIndex(TimeUtil.getApproxObmtNsFromRev(200.5)));
        Assert.assertEquals(-1, finder.getActivityIndex(TimeUtil.getApproxObmtNsFromRev(250.0)));
        Assert.assertEquals(1, finder.getActivityIndex(TimeUtil.getApproxObmtNsFromRev(301.0)));
        Assert.assertEquals(-1, finder.getActivityIndex(TimeUtil.getApproxObmtNsFromRev(303.0)));
    }

    @Test
    public void testUnfinishedOrMissingActivities() throws GaiaException {
        // No VO definitions: no activity.
        NUActivityFinder finder = new NUActivityFinder(new ArrayList<VoDefinition>());
        Assert.assertTrue(finder.getActivityOBMTRanges().isEmpty());
        Assert.assertEquals(-1, finder.getActivityIndex(TimeUtil.getApproxObmtNsFromRev(200.0)));

        // An activity still running at the last VO of its row has no end yet and is not reported.
        final List<VoDefinition> voDefs = new ArrayList<VoDefinition>();
        for (CCD_ROW row : CCD_ROW.values()) {
            voDefs.add(vo(row, 100.0, AF12A));
            voDefs.add(vo(row, 101.0, NOMINAL));
            // This XP1B is the last VO of its row, so its activity never ends; only the 100-101
            // activity is reported.
            voDefs.add(vo(row, 200.0, XP1B));
        }
        finder = new NUActivityFinder(voDefs);
        Assert.assertEquals(1, finder.getActivityOBMTRanges().size());
        Assert.assertEquals(-1, finder.getActivityIndex(TimeUtil.getApproxObmtNsFromRev(250.0)));
    }

    private static VoDefinition vo(CCD_ROW row, double startRev, short patternId) {
        final VoDefinitionImpl vo = new VoDefinitionImpl();
        vo.setCcdRow(row.getCcdRowNumber());
        vo.setTimeStart(TimeUtil.getApproxObmtNsFromRev(startRev));
        // The VO end time is not what ends an activity: its range runs to one ns before the next
        // VO's start, e.g. 201.14 rather than 200.51.
        vo.setTimeEnd(TimeUtil.getApproxObmtNsFromRev(startRev + 0.5));
        vo.setVoPatternId(patternId);
        return vo;
    }

    private static void assertRange(double startRev, double nextVoRev, LongRange range) {
        Assert.assertEquals(TimeUtil.getApproxObmtNsFromRev(startRev), range.getMinimumLong());
        // The maximum is inclusive, hence the -1 ns.
        Assert.assertEquals(TimeUtil.getApproxObmtNsFromRev(nextVoRev) - 1, range.getMaximumLong());
    }
}
