package gaia.cu5.caltools.cti.util;

import gaia.cu1.mdb.cdb.vpu.paramdatatypes.dm.TCiParam;
import gaia.cu1.mdb.cdb.vpu.paramdatatypes.dmimpl.TCiParamImpl;
import gaia.cu1.mdb.cdb.vpu.parameters.algorithmsparameters.commonalgoparamsforallmodes.dm.CiParam;
import gaia.cu1.mdb.cdb.vpu.parameters.algorithmsparameters.commonalgoparamsforallmodes.dmimpl.CiParamImpl;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu5.caltools.util.CalibrationToolsTestCase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.math.LongRange;
import org.junit.Assert;
import org.junit.Test;

/**
 * SCTI calibration activities found in the CI parameter history. On every row an activity opens
 * with the first 255-line injection of AF2 and closes just before routine (4-line) injection resumes.
 */
public class SCTIPostscanActivityFinderJobTest extends CalibrationToolsTestCase {

    /**
     * One second in ns.
     */
    private static final long S = 1_000_000_000L;

    @Test
    public void testActivitiesFromCiHistory() throws GaiaException {
        List<CiParam> history = new ArrayList<>();
        for (CCD_ROW row : CCD_ROW.values()) {
            // Rows start and end their activities a little apart; repeated SCTI injections do not move a start.
            long d = row.ordinal() * S;
            // Routine injection from time 0, so there is no activity before the first 255-line
            // entry.
            history.add(ci(row, 0, 4));
            history.add(ci(row, 100 * S + d, 255));
            history.add(ci(row, 120 * S + d, 255));
            history.add(ci(row, 200 * S + 2 * d, 4));
            history.add(ci(row, 500 * S - d, 255));
            history.add(ci(row, 600 * S, 4));
            // still open at the end of the history: not an activity
            history.add(ci(row, 900 * S, 255));
        }
        // Shuffled, so the finder must order the history by time itself.
        Collections.shuffle(history, new java.util.Random(3));

        SCTIPostscanActivityFinder finder = new SCTIPostscanActivityFinder(history);

        Assert.assertEquals(2, finder.getActivityOBMTRanges().size());
        // Each range ends 1 ns before the routine injection that closes it.
        Assert.assertEquals(new LongRange(100 * S, 200 * S + 12 * S - 1), finder.getActivityOBMTRange(0));
        // The last row starts earliest here (500 s - 6 s); all rows close together at 600 s.
        Assert.assertEquals(new LongRange(500 * S - 6 * S, 600 * S - 1), finder.getActivityOBMTRange(1));
        // ROW4 has ordinal 3: from 100 s + 3 s to 200 s + 6 s - 1 ns.
        Assert.assertEquals(new LongRange(100 * S + 3 * S, 200 * S + 6 * S - 1),
                finder.getActivityOBMTRange(0, CCD_ROW.ROW4));

        Assert.assertEquals(-1, finder.getActivityIndex(50 * S));
        Assert.assertEquals(0, finder.getActivityIndex(100 * S));
        Assert.assertEquals(0, finder.getActivityIndex(211 * S));
        // 212 s is one ns past the end of activity 0.
        Assert.assertEquals(-1, finder.getActivityIndex(212 * S));
        Assert.assertEquals(1, finder.getActivityIndex(599 * S));
        // The injection still open at 900 s does not count.
        Assert.assertEquals(-1, finder.getActivityIndex(950 * S));
        // An index past the last activity yields null rather than an exception.
        Assert.assertNull(finder.getActivityOBMTRange(2));
    }

    @Test
    public void testNoHistoryHasNoActivity() throws GaiaException {
        SCTIPostscanActivityFinder finder = new SCTIPostscanActivityFinder(Collections.<CiParam> emptyList());
        Assert.assertTrue(finder.getActivityOBMTRanges().isEmpty());
        Assert.assertEquals(-1, finder.getActivityIndex(0L));
    }

    /** CI parameters of a row from the given time; AF2 injects the given number of lines, other strips 4. */
    private static CiParam ci(CCD_ROW row, long start, int af2Duration) {
        // Indexed by CCD strip number, so AF2's entry sits at AF2's number.
        TCiParam[] perStrip = new TCiParam[CCD_STRIP.values().length + 1];
        for (int i = 0; i < perStrip.length; i++) {
            TCiParamImpl t = new TCiParamImpl();
            t.setDuration((short) (i == CCD_STRIP.AF2.getCcdStripNumber() ? af2Duration : 4));
            t.setMinPeriod(2000);
            t.setMaxPeriod(2000);
            perStrip[i] = t;
        }
        CiParamImpl p = new CiParamImpl();
        p.setCcdRow(row.getCcdRowNumber());
        p.setTimeStart(start);
        p.setValid(true);
        p.setCiParam(perStrip);
        return p;
    }
}
