/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.tools.util;

import java.util.List;

public class ExtendedDataRange implements java.io.Serializable {
    public ExtendedDataRange(long p0, long p1) {
        // TODO
    }
    private long end;
    private long start;
    public static List<ExtendedDataRange> reduce(List<ExtendedDataRange> p0) {
        throw new UnsupportedOperationException("not yet");
    }
    public long getEnd() {
        return end;
    }
    public long getStart() {
        return start;
    }
}
