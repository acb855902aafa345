/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.mdb.cu3.empiricallsf.dmimpl;

import gaia.cu1.mdb.cu3.empiricallsf.dm.BasisComponent;
import gaia.cu1.mdb.cu3.empiricallsf.dm.MeanLsf;
import gaia.cu1.tools.dmimpl.GaiaRootImpl;

public class MeanLsfImpl extends GaiaRootImpl implements MeanLsf {
    private static final long serialVersionUID = 1L;
    private BasisComponent basisComponent;
    private byte ccdGate;
    private byte ccdRow;
    private byte ccdStrip;
    private byte fov;
    private long startTime;
    private byte winClass;
    public BasisComponent getBasisComponent() {
        return basisComponent;
    }
    public void setBasisComponent(BasisComponent p0) {
        this.basisComponent = p0;
    }
    public byte getCcdGate() {
        return ccdGate;
    }
    public void setCcdGate(byte p0) {
        this.ccdGate = p0;
    }
    public byte getCcdRow() {
        return ccdRow;
    }
    public void setCcdRow(byte p0) {
        this.ccdRow = p0;
    }
    public byte getCcdStrip() {
        return ccdStrip;
    }
    public void setCcdStrip(byte p0) {
        this.ccdStrip = p0;
    }
    public byte getFov() {
        return fov;
    }
    public void setFov(byte p0) {
        this.fov = p0;
    }
    public long getStartTime() {
        return startTime;
    }
    public void setStartTime(long p0) {
        this.startTime = p0;
    }
    public byte getWinClass() {
        return winClass;
    }
    public void setWinClass(byte p0) {
        this.winClass = p0;
    }
}
