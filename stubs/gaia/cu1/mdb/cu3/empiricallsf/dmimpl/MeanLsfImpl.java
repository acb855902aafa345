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
    public void setBasisComponent(BasisComponent basisComponent) {
        this.basisComponent = basisComponent;
    }
    public byte getCcdGate() {
        return ccdGate;
    }
    public void setCcdGate(byte ccdGate) {
        this.ccdGate = ccdGate;
    }
    public byte getCcdRow() {
        return ccdRow;
    }
    public void setCcdRow(byte ccdRow) {
        this.ccdRow = ccdRow;
    }
    public byte getCcdStrip() {
        return ccdStrip;
    }
    public void setCcdStrip(byte ccdStrip) {
        this.ccdStrip = ccdStrip;
    }
    public byte getFov() {
        return fov;
    }
    public void setFov(byte fov) {
        this.fov = fov;
    }
    public long getStartTime() {
        return startTime;
    }
    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }
    public byte getWinClass() {
        return winClass;
    }
    public void setWinClass(byte winClass) {
        this.winClass = winClass;
    }
}
