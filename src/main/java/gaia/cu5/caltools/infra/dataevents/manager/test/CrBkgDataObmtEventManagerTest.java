/*
 * Builds two cosmic ray and background data events on an OBMT timeline, gives them to
 * CrBkgDataObmtEventManager and checks how it classifies query ranges expressed in approximate
 * revolutions. One event covers revolutions 0 to 2040 and is tagged #BLACKLIST in its description,
 * the other covers 2044.965 to 2045.962 and is tagged #TIMELINE_HEAD. The test expects a range
 * within the first event to count as blacklisted and a range around the second to count as the
 * timeline head, without either label leaking onto the other event's range.
 */
package gaia.cu5.caltools.infra.dataevents.manager.test;

import gaia.cu1.mdb.cu3.idu.dataevents.dm.CrBkgDataObmtEvent;
import gaia.cu1.mdb.cu3.idu.dataevents.dmimpl.CrBkgDataObmtEventImpl;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu5.caltools.infra.dataevents.manager.CrBkgDataObmtEventManager;
import gaia.cu5.caltools.util.CalibrationToolsTestCase;
import gaia.cu5.caltools.util.TimeUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.math.LongRange;
import org.junit.Assert;
import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tests for CrBkgDataObmtEventManager
 */
public class CrBkgDataObmtEventManagerTest extends CalibrationToolsTestCase {

    protected final Logger logger = LoggerFactory.getLogger(getClass());

    @Test
    public void testManager() throws GaiaException {

        List<CrBkgDataObmtEvent> events = generateEvents();

        // initialize manager
        CrBkgDataObmtEventManager manager = new CrBkgDataObmtEventManager(events);

        // blacklist operations
        Assert.assertTrue(manager.isBlackListedActivity(new LongRange(
                TimeUtil.getApproxObmtNsFromRev(311.0),
                TimeUtil.getApproxObmtNsFromRev(313.0))));
        // Revolutions 2044 to 2050 start after the blacklisted span ends at 2040, so there is no
        // overlap and the manager should answer false.
        Assert.assertFalse(manager.isBlackListedActivity(new LongRange(
                TimeUtil.getApproxObmtNsFromRev(2044.0),
                TimeUtil.getApproxObmtNsFromRev(2050.0))));

        // timeline head activity
        Assert.assertFalse(manager.isTimeLineHeadActivity(new LongRange(
                TimeUtil.getApproxObmtNsFromRev(311.0),
                TimeUtil.getApproxObmtNsFromRev(313.0))));
        // The query 2044 to 2050 fully contains the head event 2044.965 to 2045.962, so the check
        // passes whether the manager tests overlap or containment.
        Assert.assertTrue(manager.isTimeLineHeadActivity(new LongRange(
                TimeUtil.getApproxObmtNsFromRev(2044.0),
                TimeUtil.getApproxObmtNsFromRev(2050.0))));
        // Revolutions 2296 to 2298 lie beyond the head event's end at 2045.962 and beyond the
        // blacklist, so neither label should apply.
        Assert.assertFalse(manager.isTimeLineHeadActivity(new LongRange(
                TimeUtil.getApproxObmtNsFromRev(2296.0),
                TimeUtil.getApproxObmtNsFromRev(2298.0))));
    }

    private List<CrBkgDataObmtEvent> generateEvents() {

        CrBkgDataObmtEvent badRunsEvent = new CrBkgDataObmtEventImpl();
        badRunsEvent.setStartTime(TimeUtil.getApproxObmtNsFromRev(0.0));
        badRunsEvent.setEndTime(TimeUtil.getApproxObmtNsFromRev(2040.0));
        // Both events set identical determination and application flags, so only their spans and
        // description tags distinguish them.
        badRunsEvent.setIsDeterminationEvent(true);
        badRunsEvent.setIsApplicationEvent(false);
        badRunsEvent.setDescription("Bad data OBMT range #BLACKLIST");

        CrBkgDataObmtEvent timelineHeadEvent = new CrBkgDataObmtEventImpl();
        timelineHeadEvent.setStartTime(TimeUtil.getApproxObmtNsFromRev(2044.965));
        timelineHeadEvent.setEndTime(TimeUtil.getApproxObmtNsFromRev(2045.962));
        timelineHeadEvent.setIsDeterminationEvent(true);
        timelineHeadEvent.setIsApplicationEvent(false);
        timelineHeadEvent
                .setDescription("First good on-board activity. To be back-dated as head of timeline #TIMELINE_HEAD");

        List<CrBkgDataObmtEvent> events = new ArrayList<CrBkgDataObmtEvent>();
        events.add(badRunsEvent);
        events.add(timelineHeadEvent);

        return events;
    }

}
