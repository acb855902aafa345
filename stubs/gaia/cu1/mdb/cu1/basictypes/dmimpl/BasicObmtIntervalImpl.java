/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.mdb.cu1.basictypes.dmimpl;

import gaia.cu1.mdb.cu1.basictypes.dm.BasicObmtInterval;

public class BasicObmtIntervalImpl implements BasicObmtInterval, java.io.Serializable {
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
        this.solutionId = other.getSolutionId();
    }
    private long endTime;
    private long startTime;
    private long solutionId;
    public long getEndTime() {
        return endTime;
    }
    public long getStartTime() {
        return startTime;
    }
    public void setEndTime(long p0) {
        this.endTime = p0;
    }
    public void setStartTime(long p0) {
        this.startTime = p0;
    }
    public long getSolutionId() {
        return solutionId;
    }
    public void setSolutionId(long p0) {
        this.solutionId = p0;
    }
}
