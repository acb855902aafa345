/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.mdb.cu1.basictypes.dmimpl;

import gaia.cu1.mdb.cu1.basictypes.dm.BasicObmtInterval;

public class BasicObmtIntervalImpl implements BasicObmtInterval, java.io.Serializable {
    public BasicObmtIntervalImpl() {
        // TODO
    }
    public BasicObmtIntervalImpl(long p0, long p1) {
        // TODO
    }
    public BasicObmtIntervalImpl(BasicObmtInterval p0) {
        // TODO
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
