/*
 * Exercises FastTimeLine, which is built from a sorted map of start times to values, and checks
 * two things. Construction must reject a null, empty or null-valued map with
 * GaiaInvalidDataException. For query, queryBackwards and queryRange, the tests expect the value
 * of the entry with the latest start not after the queried time. Most tests share the three-entry
 * map from getNominalTimeLineMap (100→1, 200→2, 300→3). Caught exceptions are logged and rethrown
 * so the expected-exception check still sees them.
 */
package gaia.cu5.caltools.infra.server.test;

import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.exception.GaiaInvalidDataException;
import gaia.cu5.caltools.infra.server.FastTimeLine;
import gaia.cu5.caltools.util.CalibrationToolsTestCase;

import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.junit.Assert;
import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FastTimeLineTest extends CalibrationToolsTestCase {

    /** Main logger. */
    protected Logger logger = LoggerFactory.getLogger(FastTimeLineTest.class);

    @Test(expected = GaiaInvalidDataException.class)
    public void testNullTimeLine() throws GaiaInvalidDataException {

        getNonNominalTimeLine(null);
    }

    @Test(expected = GaiaInvalidDataException.class)
    public void testEmptyTimeLine() throws GaiaInvalidDataException {

        getNonNominalTimeLine(new TreeMap<Long, Long>());

    }

    @Test(expected = GaiaInvalidDataException.class)
    public void testNullValueTimeLine() throws GaiaInvalidDataException {

        SortedMap<Long, Long> timeLineMap = getNominalTimeLineMap();
        // A single null value among otherwise valid entries must still make construction fail.
        timeLineMap.put(200L, null);

        getNonNominalTimeLine(timeLineMap);

    }

    @Test
    public void testNominalTimeLine() throws GaiaException {

        FastTimeLine<Long> timeLine = new FastTimeLine<Long>(getNominalTimeLineMap());

        Assert.assertEquals(1L, timeLine.query(150L).longValue());
        Assert.assertEquals(2L, timeLine.query(250L).longValue());
        Assert.assertEquals(3L, timeLine.query(350L).longValue());
        // A query exactly at a start time (200) must return that entry's value (2), not the
        // previous one's.
        Assert.assertEquals(2L, timeLine.query(200L).longValue());

        Assert.assertEquals(1L, timeLine.queryBackwards(150L).longValue());
        Assert.assertEquals(2L, timeLine.queryBackwards(250L).longValue());
        Assert.assertEquals(3L, timeLine.queryBackwards(350L).longValue());
    }

    @Test(expected = GaiaException.class)
    public void testPreTimeLineStartQuery() throws GaiaException {

        FastTimeLine<Long> timeLine = new FastTimeLine<Long>(getNominalTimeLineMap());
        try {
            // 0 lies before the first start of 100, so no entry covers it and a GaiaException is
            // expected.
            timeLine.query(0L);
        } catch (GaiaException e) {
            logger.info(e.getMessage());
            throw e;
        }
    }

    @Test(expected = GaiaException.class)
    public void testPreTimeLineStartQueryBackwards() throws GaiaException {

        FastTimeLine<Long> timeLine = new FastTimeLine<Long>(getNominalTimeLineMap());
        try {
            timeLine.queryBackwards(0L);

        } catch (GaiaException e) {
            logger.info(e.getMessage());
            throw e;
        }
    }

    @Test
    public void testGetTimeLineMap() throws GaiaInvalidDataException {

        SortedMap<Long, Long> inputMap = getNominalTimeLineMap();

        FastTimeLine<Long> timeLine = new FastTimeLine<Long>(inputMap);

        Map<Long, Long> outputMap = timeLine.getTimeLineMap();

        // Map.equals compares only keys and values, so the returned map may be a different Map
        // type than the input.
        Assert.assertTrue("Output time line does not match input time line", outputMap.equals(inputMap));
    }

    @Test
    public void testQueryRangeNominal() throws GaiaException {

        SortedMap<Long, Long> inputMap = getNominalTimeLineMap();

        FastTimeLine<Long> timeLine = new FastTimeLine<Long>(inputMap);

        // 220 falls in the entry starting at 200 and 350 in the one starting at 300, so the
        // expected list is 2 then 3, with the entry at 100 excluded.
        List<Long> values = timeLine.queryRange(220L, 350L);

        Assert.assertEquals(2L, values.size());
        Assert.assertEquals(2L, values.get(0).longValue());
        Assert.assertEquals(3L, values.get(1).longValue());

    }

    @Test(expected = GaiaException.class)
    public void testQueryRangePreTimeLineStart() throws GaiaException {

        SortedMap<Long, Long> inputMap = getNominalTimeLineMap();

        FastTimeLine<Long> timeLine = new FastTimeLine<Long>(inputMap);

        // The range start of 20 precedes the first start of 100, so the whole query must fail even
        // though 250 is covered.
        timeLine.queryRange(20L, 250L);

    }

    /**
     * Builds a nominal time line with 3 entries.
     */
    private SortedMap<Long, Long> getNominalTimeLineMap() {

        long[] startObmts = new long[] { 100, 200, 300 };
        long[] solIds = new long[] { 1, 2, 3 };

        // Build timeLine
        SortedMap<Long, Long> timeLineMap = new TreeMap<Long, Long>();
        // The two arrays are paired by index, so they must have the same length.
        for (int i = 0; i < startObmts.length; i++) {
            timeLineMap.put(startObmts[i], solIds[i]);
        }

        return timeLineMap;
    }

    private void getNonNominalTimeLine(SortedMap<Long, Long> timeLineMap) throws GaiaInvalidDataException {

        try {
            // Only the constructor is called, so any rejection must come from its own validation.
            new FastTimeLine<Long>(timeLineMap);
        } catch (GaiaInvalidDataException e) {
            logger.info(e.getMessage());
            throw e;
        }
    }

}
