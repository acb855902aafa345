/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.mdb.cu1.basictypes.dmimpl;

import gaia.cu1.mdb.cu1.basictypes.dm.BasicObmtInterval;
import gaia.cu1.tools.dmimpl.GaiaRootImpl;

public class BasicObmtIntervalImpl extends GaiaRootImpl implements BasicObmtInterval {
    private static final long serialVersionUID = 1L;
    public BasicObmtIntervalImpl() {
    }
    /** An interval from startTime to endTime (OBMT ns). */
    public BasicObmtIntervalImpl(long startTime, long endTime) {
        this.startTime = startTime;
        this.endTime = endTime;
    }
    /** A copy of the interval (and solution id) of another. */
    public BasicObmtIntervalImpl(BasicObmtInterval other) {
        this(other.getStartTime(), other.getEndTime());
        setSolutionId(other.getSolutionId());
    }
    private long endTime;
    private long startTime;
    public long getEndTime() {
        return endTime;
    }
    public long getStartTime() {
        return startTime;
    }
    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }
    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }
}
