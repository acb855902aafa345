/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.mdb.cu3.idu.empiricallsf.dmimpl;

import gaia.cu1.mdb.cu3.idu.empiricallsf.dm.H01Correction;
import gaia.cu1.tools.dmimpl.GaiaRootImpl;

public class H01CorrectionImpl extends GaiaRootImpl implements H01Correction {
    private byte ccdGate;
    private byte ccdRow;
    private byte ccdStrip;
    private byte fov;
    private byte gClass;
    private double[] h01Correction;
    private byte isAc;
    private float[] mu;
    private long time;
    public byte getCcdGate() {
        return ccdGate;
    }
    public byte getCcdRow() {
        return ccdRow;
    }
    public byte getCcdStrip() {
        return ccdStrip;
    }
    public byte getFov() {
        return fov;
    }
    public byte getGClass() {
        return gClass;
    }
    public double[] getH01Correction() {
        return h01Correction;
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
    public void setFov(byte fov) {
        this.fov = fov;
    }
    public void setGClass(byte gClass) {
        this.gClass = gClass;
    }
    public void setH01Correction(double[] h01Correction) {
        this.h01Correction = h01Correction;
    }
    public void setIsAc(byte isAc) {
        this.isAc = isAc;
    }
    public void setMu(float[] mu) {
        this.mu = mu;
    }
    public void setTime(long time) {
        this.time = time;
    }
}
