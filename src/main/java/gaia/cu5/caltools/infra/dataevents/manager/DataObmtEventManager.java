package gaia.cu5.caltools.infra.dataevents.manager;

import gaia.cu1.mdb.cu3.id.dm.DataObmtEvent;
import gaia.cu1.tools.exception.GaiaInvalidDataException;
import gaia.cu1.tools.satellite.definitions.CCD_GATE;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu1.tools.satellite.definitions.FOV;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.math.LongRange;

/**
 * Data obmt event management.
 * 
 */
public class DataObmtEventManager<T extends DataObmtEvent> {

    /**
     * The caller's list is kept as is, not copied; events added to it later have no entry in
     * eventRanges.
     */
    private final List<T> events;
    /**
     * Ranges are built once here, so events must not change their times or hash code after
     * construction or the lookups in the query methods miss.
     */
    private final Map<T, LongRange> eventRanges;

    /**
     * Constructs a {@link DataObmtEventManager} from the specified events.
     * 
     * @param eventsToLoad data obmt events to load
     * @throws GaiaInvalidDataException if the specified event list is null.
     */
    public DataObmtEventManager(List<T> eventsToLoad) throws GaiaInvalidDataException {

        if ((null == eventsToLoad)) {
            throw new GaiaInvalidDataException("Cannot construct manager with null event list.");
        }
        this.events = eventsToLoad;
        // LongRange orders its bounds, so an event whose end is before its start still gets a
        // valid range from the smaller to the larger time.
        this.eventRanges = new HashMap<T, LongRange>();
        for (T event : eventsToLoad) {
            this.eventRanges.put(event, new LongRange(event.getStartTime(), event.getEndTime()));
        }
    }

    /**
     * Query the underlying event list, based on the time range provided.
     * 
     * @param startTime obmt start time of the range to query
     * @param endTime obmt end time of the range to query
     * @return the obmt data events
     */
    public List<T> queryRange(long startTime, long endTime) {

        // Bounds are inclusive and LongRange sorts them, so passing them in either order gives the
        // same result.
        LongRange queryRange = new LongRange(startTime, endTime);
        List<T> results = new ArrayList<T>();
        for (T event : this.events) {
            // Overlap includes touching ends: an event ending at 100 matches a query starting at
            // 100.
            if (this.eventRanges.get(event).overlapsRange(queryRange)) {
                results.add(event);
            }
        }
        return results;
    }

    /**
     * Query the underlying event list, based on the time range provided.
     * Filter the query result based on the non-null arguments provided, either by
     * implicitly including or excluding events that have "-128" values as defined by
     * the {@code exclusive} function argument
     * E.g. if CCD is 56, then events with CCD field equal to -128 are included
     * when {@code exclusive} is false.
     * 
     * @param startTime obmt start time of the range to query
     * @param endTime obmt end time of the range to query
     * @param fov telescope
     * @param ccdRow sky row
     * @param ccdStrip CCD strip
     * @param ccdGate CCD gate
     * @param wc window class
     * @param exclusive whether events with the -128 value are excluded
     * @return the obmt data events that overlap with the query range and
     *         match the filters
     */
    public List<T> queryRange(long startTime, long endTime, FOV fov, CCD_ROW ccdRow,
            CCD_STRIP ccdStrip, CCD_GATE ccdGate, Byte wc, boolean exclusive) {

        // Each filter narrows the previous result, so a null argument simply skips that criterion
        // and all nulls leave only the time filter.
        List<T> results = queryRange(startTime, endTime);
        // filter by params
        if (null != fov) {
            results = filterByFOV(results, fov, exclusive);
        }
        if (null != ccdRow) {
            results = filterByCcdRow(results, ccdRow, exclusive);
        }
        if (null != ccdStrip) {
            results = filterByCcdStrip(results, ccdStrip, exclusive);
        }
        if (null != ccdGate) {
            results = filterByCcdGate(results, ccdGate, exclusive);
        }
        if (null != wc) {
            results = filterByWindowClass(results, wc, exclusive);
        }
        return results;
    }

    /**
     * Query the events at a specific obmt time.
     * 
     * @param time obmt time of the query point
     * @return the obmt data events that contain the query point
     */
    public List<T> query(long time) {

        List<T> results = new ArrayList<T>();
        for (T event : this.events) {
            // Both ends count, so an instantaneous event with start equal to end matches exactly
            // at that time.
            if (this.eventRanges.get(event).containsLong(time)) {
                results.add(event);
            }
        }
        return results;
    }

    /**
     * Query the events at a specific obmt time.
     * Filter the query result based on the non-null arguments provided, either by
     * implicitly including or excluding events that have "-128" values as defined by
     * the {@code exclusive} function argument
     * E.g. if CCD is 56, then events with CCD field equal to -128 are included
     * when {@code exclusive} is false.
     * 
     * @param time obmt time of the query point
     * @param fov telescope
     * @param ccdRow sky row
     * @param ccdStrip CCD strip
     * @param ccdGate CCD gate
     * @param wc window class
     * @param exclusive whether events with the -128 value are excluded
     * @return the obmt data events that contain the query point and match
     *         the filters
     */
    public List<T> query(long time, FOV fov, CCD_ROW ccdRow, CCD_STRIP ccdStrip,
            CCD_GATE ccdGate, Byte wc, boolean exclusive) {
        // Each filter narrows the previous result, so a null argument simply skips that criterion
        // and all nulls leave only the time filter.
        List<T> results = query(time);
        // filter by params
        if (null != fov) {
            results = filterByFOV(results, fov, exclusive);
        }
        if (null != ccdRow) {
            results = filterByCcdRow(results, ccdRow, exclusive);
        }
        if (null != ccdStrip) {
            results = filterByCcdStrip(results, ccdStrip, exclusive);
        }
        if (null != ccdGate) {
            results = filterByCcdGate(results, ccdGate, exclusive);
        }
        if (null != wc) {
            results = filterByWindowClass(results, wc, exclusive);
        }
        return results;
    }

    /**
     * @return the list of all the events.
     */
    public List<T> getEvents() {
        // Returns the list given to the constructor, not a copy.
        return this.events;
    }

    /**
     * Filters the specified list of events by CCD row.
     * 
     * @param inputEvents data obmt events to filter
     * @param ccdRow the CCD row to filter by
     * @param exclusive whether events with the -128 value are excluded
     * @return the filtered data obmt events
     */
    public List<T> filterByCcdRow(List<T> inputEvents, CCD_ROW ccdRow,
            boolean exclusive) {
        List<T> results = new ArrayList<T>();
        for (T event : inputEvents) {
            // An event value of -128 acts as a wildcard; it matches any requested value unless
            // exclusive is true. For example, with row 3 requested and exclusive false, events
            // with row 3 or -128 are kept.
            if (((event.getCcdRow() == (byte) -128) && !exclusive)
                    || (event.getCcdRow() == ccdRow.getCcdRowNumber())) {
                results.add(event);
            }
        }
        return results;
    }

    /**
     * Filters the specified list of events by CCD strip.
     * 
     * @param inputEvents data obmt events to filter
     * @param ccdStrip CCD strip to filter by
     * @param exclusive whether events with the -128 value are excluded
     * @return the filtered data obmt events
     */
    public List<T> filterByCcdStrip(List<T> inputEvents, CCD_STRIP ccdStrip,
            boolean exclusive) {
        List<T> results = new ArrayList<T>();
        for (T event : inputEvents) {
            // The same -128 wildcard rule as for rows applies to strips.
            if (((event.getCcdStrip() == (byte) -128) && !exclusive)
                    || (event.getCcdStrip() == ccdStrip.getCcdStripNumber())) {
                results.add(event);
            }
        }
        return results;
    }

    /**
     * Filters the specified list of events by FOV.
     * 
     * @param inputEvents data obmt events to filter
     * @param fov telescope to filter by
     * @param exclusive whether events with the -128 value are excluded
     * @return the filtered data obmt events
     */
    public List<T> filterByFOV(List<T> inputEvents, FOV fov, boolean exclusive) {
        List<T> results = new ArrayList<T>();
        for (T event : inputEvents) {
            // The event's FOV byte is compared with the enum index, so the two numberings must
            // agree.
            if (((event.getFov() == (byte) -128) && !exclusive)
                    || (event.getFov() == fov.getIndex())) {
                results.add(event);
            }
        }
        return results;
    }

    /**
     * Filters the specified list of events by CCD gate.
     * 
     * @param inputEvents data obmt events to filter
     * @param gate CCD gate to filter by
     * @param exclusive whether events with the -128 value are excluded
     * @return the filtered data obmt events
     */
    public List<T> filterByCcdGate(List<T> inputEvents, CCD_GATE gate,
            boolean exclusive) {
        List<T> results = new ArrayList<T>();
        for (T event : inputEvents) {
            // The same -128 wildcard rule applies, compared against the gate number.
            if (((event.getCcdGate() == (byte) -128) && !exclusive)
                    || (event.getCcdGate() == gate.getGateNumber())) {
                results.add(event);
            }
        }
        return results;
    }

    /**
     * Filters the specified list of events by window class.
     * 
     * @param inputEvents data obmt events to filter
     * @param wc window class to filter by
     * @param exclusive whether events with the -128 value are excluded
     * @return the filtered data obmt events
     */
    public List<T> filterByWindowClass(List<T> inputEvents, byte wc, boolean exclusive) {
        List<T> results = new ArrayList<T>();
        for (T event : inputEvents) {
            // Asking for a window class of -128 itself keeps only wildcard events when exclusive
            // is true, and the same set when it is false.
            if (((event.getWinClass() == (byte) -128) && !exclusive)
                    || (event.getWinClass() == wc)) {
                results.add(event);
            }
        }
        return results;
    }

    /**
     * Filters the specified list of events by is determination.
     * 
     * @param inputEvents data obmt events to filter
     * @return the filtered data obmt events
     */
    public List<T> filterByIsDetermination(List<T> inputEvents) {

        List<T> results = new ArrayList<T>();
        for (T event : inputEvents) {
            if (event.getIsDeterminationEvent()) {
                results.add(event);
            }
        }
        return results;
    }

    /**
     * Filters the specified list of events by is application.
     * 
     * @param inputEvents data obmt events to filter
     * @return the filtered data obmt events
     */
    public List<T> filterByIsApplication(List<T> inputEvents) {

        List<T> results = new ArrayList<T>();
        for (T event : inputEvents) {
            if (event.getIsApplicationEvent()) {
                results.add(event);
            }
        }
        return results;
    }

    /**
     * Filters the specified list of events by is instantaneous.
     * 
     * @param inputEvents data obmt events to filter
     * @return the filtered data obmt events
     */
    public List<T> filterByIsInstantaneous(List<T> inputEvents) {
        List<T> results = new ArrayList<T>();
        for (T event : inputEvents) {
            // Events with zero duration are the instantaneous ones.
            if (event.getStartTime() == event.getEndTime()) {
                results.add(event);
            }
        }
        return results;
    }

    /**
     * Filters the specified list of events by description.
     * 
     * @param inputEvents data obmt events to filter
     * @param searchStr substring to search for
     * @return the filtered data obmt events
     */
    public List<T> filterByDescription(List<T> inputEvents, String searchStr) {
        List<T> results = new ArrayList<T>();
        for (T event : inputEvents) {
            // The match is a case-sensitive substring, so "#BAD_DATA" also matches
            // "#BAD_DATA_EXTRA".
            if (event.getDescription().contains(searchStr)) {
                results.add(event);
            }
        }
        return results;
    }
}
