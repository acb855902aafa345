/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.tools.time;

public class ObmtUtils implements java.io.Serializable {
    public long toObmt50(long p0) {
        throw new UnsupportedOperationException("not yet");
    }
}
