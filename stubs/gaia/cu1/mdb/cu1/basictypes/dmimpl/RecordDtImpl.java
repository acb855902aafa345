/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.mdb.cu1.basictypes.dmimpl;

import gaia.cu1.mdb.cu1.basictypes.dm.RecordDt;

public class RecordDtImpl implements RecordDt, java.io.Serializable {
    public RecordDtImpl(long p0, long p1, long p2, long p3, float p4, float p5, boolean p6, boolean p7) {
        // TODO
    }
    private long alMax;
    private long alMin;
    private long endTime;
    private long startTime;
    private long solutionId;
    public long getAlMax() {
        return alMax;
    }
    public long getAlMin() {
        return alMin;
    }
    public long getEndTime() {
        return endTime;
    }
    public long getStartTime() {
        return startTime;
    }
    public void setAlMax(long p0) {
        this.alMax = p0;
    }
    public void setAlMin(long p0) {
        this.alMin = p0;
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
