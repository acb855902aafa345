/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.tools.time;

/** On-board mission time conversions. */
public class ObmtUtils implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    /** Length of the OBMT unit used in transit ids, in ns. */
    private static final long OBMT50_NS = 50L;

    /** OBMT in ns to OBMT in 50 ns units (truncated), as carried in transit ids. */
    public long toObmt50(long obmtNs) {
        return obmtNs / OBMT50_NS;
    }
}
