/*
 * Builds two CCD health data events on an OBMT timeline, passes them to
 * BiasNuDataObmtEventManager's CCD health counterpart, CcdHealthDataObmtEventManager, and checks
 * how it labels query ranges given in approximate revolutions. The first event spans revolutions 0
 * to 2040 with a #BLACKLIST tag in its description. The second spans 2044.965 to 2045.962 with a
 * #TIMELINE_HEAD tag. The test expects a range inside the first span to be blacklisted, a range
 * around the second span to be the timeline head, and neither label to spill over to the other
 * event.
 */
package gaia.cu5.caltools.infra.dataevents.manager.test;

import gaia.cu1.mdb.cu3.idu.dataevents.dm.BiasNuDataObmtEvent;
import gaia.cu1.mdb.cu3.idu.dataevents.dmimpl.BiasNuDataObmtEventImpl;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu5.caltools.infra.dataevents.manager.BiasNuDataObmtEventManager;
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
 * Tests for BiasNuDataObmtEventManager
 */
public class BiasNuDataObmtEventManagerTest extends CalibrationToolsTestCase {

    protected final Logger logger = LoggerFactory.getLogger(getClass());

    @Test
    public void testManager() throws GaiaException {

        List<BiasNuDataObmtEvent> events = generateEvents();

        // initialize manager
        BiasNuDataObmtEventManager manager = new BiasNuDataObmtEventManager(events);

        // blacklist operations
        Assert.assertTrue(manager.isBlackListedActivity(new LongRange(
                TimeUtil.getApproxObmtNsFromRev(311.0),
                TimeUtil.getApproxObmtNsFromRev(313.0))));
        Assert.assertFalse(manager.isBlackListedActivity(new LongRange(
                TimeUtil.getApproxObmtNsFromRev(2044.0),
                TimeUtil.getApproxObmtNsFromRev(2050.0))));

        // timeline head activity
        Assert.assertFalse(manager.isTimeLineHeadActivity(new LongRange(
                TimeUtil.getApproxObmtNsFromRev(311.0),
                TimeUtil.getApproxObmtNsFromRev(313.0))));
        Assert.assertTrue(manager.isTimeLineHeadActivity(new LongRange(
                TimeUtil.getApproxObmtNsFromRev(2044.0),
                TimeUtil.getApproxObmtNsFromRev(2050.0))));
        Assert.assertFalse(manager.isTimeLineHeadActivity(new LongRange(
                TimeUtil.getApproxObmtNsFromRev(2296.0),
                TimeUtil.getApproxObmtNsFromRev(2298.0))));
    }

    private List<BiasNuDataObmtEvent> generateEvents() {

        BiasNuDataObmtEvent badRunsEvent = new BiasNuDataObmtEventImpl();
        badRunsEvent.setStartTime(TimeUtil.getApproxObmtNsFromRev(0.0));
        badRunsEvent.setEndTime(TimeUtil.getApproxObmtNsFromRev(2040.0));
        badRunsEvent.setIsDeterminationEvent(true);
        badRunsEvent.setIsApplicationEvent(false);
        badRunsEvent.setDescription("Bad NU calibration activities #BLACKLIST");

        BiasNuDataObmtEvent timelineHeadEvent = new BiasNuDataObmtEventImpl();
        timelineHeadEvent.setStartTime(TimeUtil.getApproxObmtNsFromRev(2044.965));
        timelineHeadEvent.setEndTime(TimeUtil.getApproxObmtNsFromRev(2045.962));
        timelineHeadEvent.setIsDeterminationEvent(true);
        timelineHeadEvent.setIsApplicationEvent(false);
        timelineHeadEvent
                .setDescription("First good on-board activity. To be back-dated as head of timeline #TIMELINE_HEAD");

        List<BiasNuDataObmtEvent> events = new ArrayList<BiasNuDataObmtEvent>();
        events.add(badRunsEvent);
        events.add(timelineHeadEvent);

        return events;
    }

}
