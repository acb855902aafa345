/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.mdb.cu3.id.dmimpl;

import gaia.cu1.mdb.cu3.id.dm.DataObmtEvent;
import gaia.cu1.tools.dmimpl.GaiaRootImpl;

/** Common part of the data events (abstract: DataObmtEvent itself has no implementation to make). */
public abstract class DataObmtEventImpl extends GaiaRootImpl implements DataObmtEvent {
    private static final long serialVersionUID = 1L;
    private byte ccdGate;
    private byte ccdRow;
    private byte ccdStrip;
    private String description;
    private long endTime;
    private byte fov;
    private boolean isApplicationEvent;
    private boolean isDeterminationEvent;
    private long startTime;
    private byte winClass;
    public byte getCcdGate() {
        return ccdGate;
    }
    public byte getCcdRow() {
        return ccdRow;
    }
    public byte getCcdStrip() {
        return ccdStrip;
    }
    public String getDescription() {
        return description;
    }
    public long getEndTime() {
        return endTime;
    }
    public byte getFov() {
        return fov;
    }
    public boolean getIsApplicationEvent() {
        return isApplicationEvent;
    }
    public boolean getIsDeterminationEvent() {
        return isDeterminationEvent;
    }
    public long getStartTime() {
        return startTime;
    }
    public byte getWinClass() {
        return winClass;
    }
    public void setCcdGate(byte p0) {
        this.ccdGate = p0;
    }
    public void setCcdRow(byte p0) {
        this.ccdRow = p0;
    }
    public void setCcdStrip(byte p0) {
        this.ccdStrip = p0;
    }
    public void setDescription(String p0) {
        this.description = p0;
    }
    public void setEndTime(long p0) {
        this.endTime = p0;
    }
    public void setFov(byte p0) {
        this.fov = p0;
    }
    public void setIsApplicationEvent(boolean p0) {
        this.isApplicationEvent = p0;
    }
    public void setIsDeterminationEvent(boolean p0) {
        this.isDeterminationEvent = p0;
    }
    public void setStartTime(long p0) {
        this.startTime = p0;
    }
    public void setWinClass(byte p0) {
        this.winClass = p0;
    }
}
