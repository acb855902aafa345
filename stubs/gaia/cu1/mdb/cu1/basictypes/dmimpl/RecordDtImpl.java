/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.mdb.cu1.basictypes.dmimpl;

import gaia.cu1.mdb.cu1.basictypes.dm.RecordDt;
import gaia.cu1.tools.dmimpl.GaiaRootImpl;

public class RecordDtImpl extends GaiaRootImpl implements RecordDt {
    private static final long serialVersionUID = 1L;
    private float acMin;
    private float acMax;
    private boolean isMeasured;
    private boolean isNormalised;
    public RecordDtImpl() {
    }
    /**
     * A record valid from startTime to endTime (OBMT ns), holding data from alMin to alMax (OBMT ns) and
     * from acMin to acMax (AC pixels), with its measured and normalised flags.
     */
    public RecordDtImpl(long startTime, long endTime, long alMin, long alMax, float acMin, float acMax,
        boolean isMeasured, boolean isNormalised) {
        this.startTime = startTime;
        this.endTime = endTime;
        this.alMin = alMin;
        this.alMax = alMax;
        this.acMin = acMin;
        this.acMax = acMax;
        this.isMeasured = isMeasured;
        this.isNormalised = isNormalised;
    }
    public float getAcMin() {
        return acMin;
    }
    public void setAcMin(float acMin) {
        this.acMin = acMin;
    }
    public float getAcMax() {
        return acMax;
    }
    public void setAcMax(float acMax) {
        this.acMax = acMax;
    }
    public void setIsMeasured(boolean isMeasured) {
        this.isMeasured = isMeasured;
    }
    public boolean getIsNormalised() {
        return isNormalised;
    }
    public void setIsNormalised(boolean isNormalised) {
        this.isNormalised = isNormalised;
    }
    private long alMax;
    private long alMin;
    private long endTime;
    private long startTime;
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
    public void setAlMax(long alMax) {
        this.alMax = alMax;
    }
    public void setAlMin(long alMin) {
        this.alMin = alMin;
    }
    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }
    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }
}
