package gaia.cu5.caltools.infra.dataevents.manager;

import gaia.cu1.mdb.cu3.idu.dataevents.dm.CcdHealthDataObmtEvent;
import gaia.cu1.tools.exception.GaiaInvalidDataException;

import java.util.List;

import org.apache.commons.lang.math.LongRange;

/**
 * DataObmtEventManager subclass for one type of calibration, with custom
 * methods for that type, e.g. black list and time line head checks.
 * 
 */
public class CcdHealthDataObmtEventManager extends DataObmtEventManager<CcdHealthDataObmtEvent> {

    /**
     * Constructs a {@link DataObmtEventManager} from the specified events.
     * 
     * @param events data obmt events to manage
     * @throws GaiaInvalidDataException if the specified event list is null.
     */
    public CcdHealthDataObmtEventManager(List<CcdHealthDataObmtEvent> events) throws GaiaInvalidDataException {
        super(events);
    }

    /**
     * Returns true if the given time range contain any BlackList activities.
     * 
     * @param obmtRange the obmt time range to query
     * @return True in case of BlackList activities.
     */
    public boolean isBlackListedActivity(LongRange obmtRange) {
        // Matching is by substring of the description, so any event overlapping the range whose
        // description contains the tag counts.
        List<CcdHealthDataObmtEvent> events = queryRange(obmtRange.getMinimumLong(),
                obmtRange.getMaximumLong());
        List<CcdHealthDataObmtEvent> blackListEvents = this.filterByDescription(events, "#BLACKLIST");
        // An empty range query gives an empty list, so the answer is false.
        return blackListEvents.size() > 0;
    }

    /**
     * Returns true if the given time range contains TimeLineHead activities.
     * 
     * @param obmtRange the obmt time range to filter
     * @return True in case of TimeLineHead activities.
     */
    public boolean isTimeLineHeadActivity(LongRange obmtRange) {
        List<CcdHealthDataObmtEvent> events = queryRange(obmtRange.getMinimumLong(),
                obmtRange.getMaximumLong());
        // Events only need to overlap the range, not lie fully inside it.
        List<CcdHealthDataObmtEvent> timeLineHeadEvents = this.filterByDescription(events, "#TIMELINE_HEAD");
        return timeLineHeadEvents.size() > 0;
    }

}
