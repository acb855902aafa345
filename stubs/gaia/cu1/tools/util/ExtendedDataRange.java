/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.tools.util;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/** A time range [start, end], both ends included. */
public class ExtendedDataRange implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private final long start;
    private final long end;

    public ExtendedDataRange(long start, long end) {
        if (start > end) {
            throw new IllegalArgumentException("Range start " + start + " is after its end " + end);
        }
        this.start = start;
        this.end = end;
    }

    /**
     * Merges ranges that overlap or touch (end + 1 == next start) and returns the result sorted by
     * start; the input list is left as it was.
     */
    public static List<ExtendedDataRange> reduce(List<ExtendedDataRange> ranges) {
        List<ExtendedDataRange> sorted = new ArrayList<>(ranges);
        sorted.sort(Comparator.comparingLong(ExtendedDataRange::getStart));
        List<ExtendedDataRange> merged = new ArrayList<>();
        ExtendedDataRange cur = null;
        for (ExtendedDataRange r : sorted) {
            if (cur == null) {
                cur = r;
            } else if (r.start <= cur.end || cur.end != Long.MAX_VALUE && r.start == cur.end + 1) {
                if (r.end > cur.end) {
                    cur = new ExtendedDataRange(cur.start, r.end);
                }
            } else {
                merged.add(cur);
                cur = r;
            }
        }
        if (cur != null) {
            merged.add(cur);
        }
        return merged;
    }

    public long getStart() {
        return start;
    }

    public long getEnd() {
        return end;
    }
}
