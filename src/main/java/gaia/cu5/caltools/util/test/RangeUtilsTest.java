/*
 * Unit test for RangeUtils.getGaps, which returns the spans of long values that a list of closed
 * ranges leaves uncovered, ordered from low to high. Each case refills the same list and checks
 * the gap count and every gap's bounds, covering an empty list, ranges touching Long.MIN_VALUE or
 * Long.MAX_VALUE, and two disjoint ranges.
 */
package gaia.cu5.caltools.util.test;

import gaia.cu5.caltools.util.RangeUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.Range;
import org.junit.Assert;
import org.junit.Test;

public class RangeUtilsTest {

    @Test
    public void testGetGaps() {

        String sizeMessage = "Number of gaps [%s] is not as expected [%s]";
        List<Range<Long>> ranges = new ArrayList<Range<Long>>();
        // With no ranges, nothing is covered, so a single gap spans the whole long domain from
        // MIN_VALUE to MAX_VALUE.
        List<Range<Long>> gaps = RangeUtils.getGaps(ranges);
        Assert.assertTrue(gaps.size() == 1);
        Assert.assertTrue(gaps.get(0).getMinimum() == Long.MIN_VALUE);
        Assert.assertTrue(gaps.get(0).getMaximum() == Long.MAX_VALUE);

        // Range bounds are inclusive, so 100..200 leaves gaps that end at 99 and start at 201.
        ranges.add(Range.between(Long.valueOf(100L), Long.valueOf(200L)));
        gaps = RangeUtils.getGaps(ranges);

        Assert.assertTrue(String.format(sizeMessage, gaps.size(), 2), gaps.size() == 2);
        Assert.assertTrue(gaps.get(0).getMinimum() == Long.MIN_VALUE);
        Assert.assertTrue(gaps.get(0).getMaximum() == 99L);
        Assert.assertTrue(gaps.get(1).getMinimum() == 201L);
        Assert.assertTrue(gaps.get(1).getMaximum() == Long.MAX_VALUE);

        ranges.clear();
        // A range starting at Long.MIN_VALUE leaves no gap below it, so only the upper gap
        // 201..MAX_VALUE remains.
        ranges.add(Range.between(Long.valueOf(Long.MIN_VALUE), Long.valueOf(200L)));
        gaps = RangeUtils.getGaps(ranges);
        Assert.assertTrue(String.format(sizeMessage, gaps.size(), 1), gaps.size() == 1);
        Assert.assertTrue(gaps.get(0).getMinimum() == 201L);
        Assert.assertTrue(gaps.get(0).getMaximum() == Long.MAX_VALUE);

        ranges.clear();
        ranges.add(Range.between(Long.valueOf(100L), Long.valueOf(Long.MAX_VALUE)));
        gaps = RangeUtils.getGaps(ranges);
        Assert.assertTrue(String.format(sizeMessage, gaps.size(), 1), gaps.size() == 1);
        Assert.assertTrue(gaps.get(0).getMinimum() == Long.MIN_VALUE);
        Assert.assertTrue(gaps.get(0).getMaximum() == 99L);

        ranges.clear();
        // Two disjoint ranges give three gaps: one below, one between (200+1 to 300-1, that is
        // 201..299) and one above.
        ranges.add(Range.between(Long.valueOf(100L), Long.valueOf(200L)));
        ranges.add(Range.between(Long.valueOf(300L), Long.valueOf(400L)));
        gaps = RangeUtils.getGaps(ranges);
        Assert.assertTrue(String.format(sizeMessage, gaps.size(), 3), gaps.size() == 3);
        Assert.assertTrue(gaps.get(0).getMinimum() == Long.MIN_VALUE);
        Assert.assertTrue(gaps.get(0).getMaximum() == 99L);
        Assert.assertTrue(gaps.get(1).getMinimum() == 201L);
        Assert.assertTrue(gaps.get(1).getMaximum() == 299L);
        Assert.assertTrue(gaps.get(2).getMinimum() == 401L);
        Assert.assertTrue(gaps.get(2).getMaximum() == Long.MAX_VALUE);
    }
}
