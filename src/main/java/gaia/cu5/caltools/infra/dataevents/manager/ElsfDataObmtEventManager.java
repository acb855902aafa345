package gaia.cu5.caltools.infra.dataevents.manager;

import gaia.cu1.mdb.cu3.idu.dataevents.dm.ElsfDataObmtEvent;
import gaia.cu1.tools.exception.GaiaInvalidDataException;
import gaia.cu1.tools.satellite.definitions.CCD_GATE;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu1.tools.satellite.definitions.FOV;
import gaia.cu5.caltools.elsf.dm.CalibrationUnit;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.lang.math.LongRange;

/**
 * Encapsulate exclusion intervals for ELSF.
 */
public class ElsfDataObmtEventManager extends DataObmtEventManager<ElsfDataObmtEvent> {

    /**
     * Constructs a {@link DataObmtEventManager} from the specified events.
     * 
     * @param events data obmt events to manage
     * @throws GaiaInvalidDataException if the specified event list is null.
     */
    public ElsfDataObmtEventManager(List<ElsfDataObmtEvent> events) throws GaiaInvalidDataException {
        super(events);
    }

    /**
     * Returns the reset points for the given calibration unit and given time range.
     * 
     * @param obmtStartNs obmt start time in ns
     * @param obmtEndNs obmt end time in ns
     * @param calUnit the calibration unit to filter by
     * @return obmt reset points within the specified range in ascending order
     */
    public long[] getBreakpointsInRange(long obmtStartNs, long obmtEndNs, CalibrationUnit calUnit) {
        // Each selector of the calibration unit may be null, which turns that filter off.
        return getBreakpointsInRange(obmtStartNs,
                obmtEndNs,
                calUnit.getSelFov(),
                calUnit.getSelCcdRow(),
                calUnit.getSelCcdStrip(),
                calUnit.getSelGate(),
                calUnit.getSelWinClass());
    }

    /**
     * Returns the reset points for the given filter parameters and given time range.
     * 
     * @param obmtStartNs obmt start time in ns
     * @param obmtEndNs obmt end time in ns
     * @param fov telescope to filter by, or null
     * @param ccdRow sky row to filter by, or null
     * @param ccdStrip CCD strip to filter by, or null
     * @param ccdGate CCD gate to filter by, or null
     * @param winClass window class to filter by, or null
     * @return obmt reset points within the specified range in ascending order
     */
    public long[] getBreakpointsInRange(long obmtStartNs,
            long obmtEndNs,
            FOV fov,
            CCD_ROW ccdRow,
            CCD_STRIP ccdStrip,
            CCD_GATE ccdGate,
            Byte winClass) {

        String resetTag = "#BREAKPOINT";
        // With exclusive false, events that carry the -128 wildcard in a field also apply to this
        // unit.
        List<ElsfDataObmtEvent> rangeEvents = queryRange(obmtStartNs, obmtEndNs, fov,
                ccdRow, ccdStrip, ccdGate, winClass, false);

        List<ElsfDataObmtEvent> breakPointEvents = filterByDescription(rangeEvents,
                resetTag);
        // The sorted set removes duplicate start times and orders them; two breakpoints at 500 and
        // one at 200 give [200, 500].
        SortedSet<Long> resetPointsSetObmtNs = new TreeSet<Long>();
        for (ElsfDataObmtEvent breakPointEvent : breakPointEvents) {
            // A breakpoint event overlapping the range can start before obmtStartNs, so returned
            // points may fall outside the requested range.
            resetPointsSetObmtNs.add(breakPointEvent.getStartTime()); // breakpoint at the
                                                                      // event start time
        }
        // return result as array of longs
        long[] resetPointsArrayObmtNs = new long[resetPointsSetObmtNs.size()];
        int idx = 0;
        for (Long resetPointObmtNs : resetPointsSetObmtNs) {
            resetPointsArrayObmtNs[idx++] = resetPointObmtNs;
        }
        return resetPointsArrayObmtNs;
    }

    /**
     * Returns the list of time ranges where data was identified as having being
     * affected by bad data for the given calibration unit and time range.
     * 
     * @param obmtStartNs obmt start time in ns
     * @param obmtEndNs obmt end time in ns
     * @param calUnit calibration unit to filter by
     * @return list of time ranges with affected data
     */
    public List<LongRange> getBadDataPeriodsInRange(long obmtStartNs,
            long obmtEndNs,
            CalibrationUnit calUnit) {
        return getBadDataPeriodsInRange(obmtStartNs,
                obmtEndNs,
                calUnit.getSelFov(),
                calUnit.getSelCcdRow(),
                calUnit.getSelCcdStrip(),
                calUnit.getSelGate(),
                calUnit.getSelWinClass());
    }

    /**
     * Returns the list of time ranges where data was identified as having being
     * affected by bad data for the given filter parameters and time range.
     * 
     * @param obmtStartNs obmt start time in ns
     * @param obmtEndNs obmt end time in ns
     * @param fov telescope to filter by, or null
     * @param ccdRow sky row to filter by, or null
     * @param ccdStrip CCD strip to filter by, or null
     * @param ccdGate CCD gate to filter by, or null
     * @param winClass window class to filter by, or null
     * @return list of time ranges with affected data
     */
    public List<LongRange> getBadDataPeriodsInRange(long obmtStartNs,
            long obmtEndNs,
            FOV fov,
            CCD_ROW ccdRow,
            CCD_STRIP ccdStrip,
            CCD_GATE ccdGate,
            Byte winClass) {

        String[] badDataTags = { "#DECONTAMINATION", "#BAD_DATA" };
        List<ElsfDataObmtEvent> rangeEvents = queryRange(obmtStartNs, obmtEndNs, fov,
                ccdRow, ccdStrip, ccdGate, winClass, false);
        // A set is used so an event tagged both "#DECONTAMINATION" and "#BAD_DATA" gives a single
        // period.
        Set<ElsfDataObmtEvent> badDataPeriods = new HashSet<ElsfDataObmtEvent>();
        for (String badDataTag : badDataTags) {
            List<ElsfDataObmtEvent> badDataEvents = filterByDescription(rangeEvents,
                    badDataTag);
            badDataPeriods.addAll(badDataEvents);
        }
        // Periods come out in HashSet iteration order, not sorted by time, and overlapping periods
        // are not merged.
        List<LongRange> badDataPeriodsObmtNs = new LinkedList<LongRange>();
        for (ElsfDataObmtEvent badDataEvent : badDataPeriods) {
            // The full event span is returned, so a period may extend beyond the requested range.
            LongRange badDataPeriod = new LongRange(badDataEvent.getStartTime(),
                    badDataEvent.getEndTime());
            badDataPeriodsObmtNs.add(badDataPeriod);
        }
        return badDataPeriodsObmtNs;
    }

}
