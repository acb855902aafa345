/*
 * Builds a lookup from a non-empty sorted map of start times to values, answering which value
 * applies at a given time: the one with the largest start time not after it. The constructor
 * copies keys into startTimes and values into sortedObjs. It rejects a null map, an empty map or a
 * null value. query and queryRange locate entries by binary search through findKeyIndex, while
 * queryBackwards scans linearly from the end. A time before firstStartTime makes every query
 * method throw GaiaException.
 */
package gaia.cu5.caltools.infra.server;

import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.exception.GaiaInvalidDataException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FastTimeLine<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    protected final Logger logger = LoggerFactory.getLogger(getClass());

    private long[] startTimes;

    private List<T> sortedObjs;

    private long firstStartTime;

    public FastTimeLine(SortedMap<Long, T> timeLineMap) throws GaiaInvalidDataException {
        if (timeLineMap == null) {
            throw new GaiaInvalidDataException("The supplied time line is null.");
        }
        SortedMap<Long, T> m = Collections.synchronizedSortedMap(timeLineMap);
        synchronized (m) {
            if (m.isEmpty()) {
                throw new GaiaInvalidDataException("The supplied time line is empty.");
            }
            int numEntries = m.size();
            // The arrays are filled in the map's iteration order; findKeyIndex's binary search
            // relies on that order being ascending, as it is with natural Long ordering.
            startTimes = new long[numEntries];
            sortedObjs = new ArrayList<T>(numEntries);
            int idx = 0;
            for (Map.Entry<Long, T> entry : m.entrySet()) {
                startTimes[idx] = entry.getKey().longValue();
                T value = entry.getValue();
                if (value == null) {
                    throw new GaiaInvalidDataException("The supplied time line value for key " + entry.getKey() + " is null.");
                }
                sortedObjs.add(value);
                idx++;
            }

            firstStartTime = startTimes[0];
        }
    }

    public T query(long time) throws GaiaException {
        return sortedObjs.get(findKeyIndex(time));
    }

    /**
     * Queries the internal time line for the element with the largest start time
     * less than or equal to the provided time, starting from the end of the time line.
     * This is more time consuming but allows deterministic behaviour in the case of a time-regression
     * in the list where a binary search does not provide a unique answer.
     */
    public T queryBackwards(long time) throws GaiaException {
        // search from the end towards the start.
        for (int i = startTimes.length - 1; i >= 0; i--) {
            // The first match from the end is the highest index whose start time is not after
            // time; the cost is linear in the number of entries.
            if (startTimes[i] <= time) {
                return sortedObjs.get(i);
            }
        }
        throw new GaiaException(preTimeLineString(time));

    }

    /**
     * A new TreeMap is built on each call, so adding or removing its entries leaves this time line
     * unchanged.
     */
    public Map<Long, T> getTimeLineMap() {
        Map<Long, T> map = new TreeMap<>();
        for (int i = 0; i < startTimes.length; i++) {
            map.put(startTimes[i], sortedObjs.get(i));
        }
        return map;
    }

    public List<T> queryRange(long startTime, long endTime) throws GaiaException {
        int startKeyIndex = findKeyIndex(startTime);
        int endKeyIndex = findKeyIndex(endTime);
        List<T> objs = new ArrayList<T>();
        // endKeyIndex is inclusive. If endTime resolves to an earlier entry than startTime, the
        // loop does not run and the list is empty.
        for (int i = startKeyIndex; i <= endKeyIndex; i++) {
            objs.add(sortedObjs.get(i));
        }
        return objs;
    }

    private int findKeyIndex(long time) throws GaiaException {
        // binarySearch returns the index on an exact hit, otherwise -(insertionPoint) - 1. With
        // startTimes {10, 20, 30}, time 25 gives -3, an insertion point of 2 and index 1 (start
        // 20). Time 5 gives an insertion point of 0, which throws.
        int index = Arrays.binarySearch(startTimes, time);
        if (index >= 0) {
            return index;
        }
        int insertionPoint = -index - 1;
        if (insertionPoint == 0) {
            throw new GaiaException(preTimeLineString(time));
        } else {
            return insertionPoint - 1;
        }
    }

    private String preTimeLineString(long time) {
        return "No entry is available for time " + time + " ns. The time line starts at " + firstStartTime + " ns.";
    }
}
