/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.mdb.cu3.fl.dmimpl;

import gaia.cu1.mdb.cu3.fl.dm.CiProfileRecordDt;
import gaia.cu1.mdb.cu3.fl.dm.CiProfileRecordStatus;

public class CiProfileRecordDtImpl implements CiProfileRecordDt, java.io.Serializable {
    private byte ccdRow;
    private short ccdStrip;
    private float[] ciProfileLut;
    private int[] ciProfileLutCounts;
    private float[] ciProfileLutErrs;
    private short injectionLength;
    private int injectionPeriod;
    private short lineOffset;
    private CiProfileRecordStatus status;
    private long alMax;
    private long alMin;
    private long endTime;
    private long startTime;
    private long solutionId;
    private float acMax;
    private float acMin;
    private boolean isMeasured;
    private boolean isNormalised;
    public byte getCcdRow() {
        return ccdRow;
    }
    public short getCcdStrip() {
        return ccdStrip;
    }
    public float[] getCiProfileLut() {
        return ciProfileLut;
    }
    public int[] getCiProfileLutCounts() {
        return ciProfileLutCounts;
    }
    public float[] getCiProfileLutErrs() {
        return ciProfileLutErrs;
    }
    public short getInjectionLength() {
        return injectionLength;
    }
    public int getInjectionPeriod() {
        return injectionPeriod;
    }
    public short getLineOffset() {
        return lineOffset;
    }
    public CiProfileRecordStatus getStatus() {
        return status;
    }
    public void setAcMax(float p0) {
        this.acMax = p0;
    }
    public void setAcMin(float p0) {
        this.acMin = p0;
    }
    public void setCcdRow(byte p0) {
        this.ccdRow = p0;
    }
    public void setCcdStrip(short p0) {
        this.ccdStrip = p0;
    }
    public void setCiProfileLut(float[] p0) {
        this.ciProfileLut = p0;
    }
    public void setCiProfileLutCounts(int[] p0) {
        this.ciProfileLutCounts = p0;
    }
    public void setCiProfileLutErrs(float[] p0) {
        this.ciProfileLutErrs = p0;
    }
    public void setInjectionLength(short p0) {
        this.injectionLength = p0;
    }
    public void setInjectionPeriod(int p0) {
        this.injectionPeriod = p0;
    }
    public void setIsMeasured(boolean p0) {
        this.isMeasured = p0;
    }
    public void setIsNormalised(boolean p0) {
        this.isNormalised = p0;
    }
    public void setLineOffset(short p0) {
        this.lineOffset = p0;
    }
    public void setStatus(CiProfileRecordStatus p0) {
        this.status = p0;
    }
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
