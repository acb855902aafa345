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
    public void setCcdGate(byte ccdGate) {
        this.ccdGate = ccdGate;
    }
    public void setCcdRow(byte ccdRow) {
        this.ccdRow = ccdRow;
    }
    public void setCcdStrip(byte ccdStrip) {
        this.ccdStrip = ccdStrip;
    }
    public void setDescription(String description) {
        this.description = description;
    }
    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }
    public void setFov(byte fov) {
        this.fov = fov;
    }
    public void setIsApplicationEvent(boolean isApplicationEvent) {
        this.isApplicationEvent = isApplicationEvent;
    }
    public void setIsDeterminationEvent(boolean isDeterminationEvent) {
        this.isDeterminationEvent = isDeterminationEvent;
    }
    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }
    public void setWinClass(byte winClass) {
        this.winClass = winClass;
    }
}
