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
    public void setCcdGate(byte p0) {
        this.ccdGate = p0;
    }
    public void setCcdRow(byte p0) {
        this.ccdRow = p0;
    }
    public void setCcdStrip(byte p0) {
        this.ccdStrip = p0;
    }
    public void setFov(byte p0) {
        this.fov = p0;
    }
    public void setGClass(byte p0) {
        this.gClass = p0;
    }
    public void setH01Correction(double[] p0) {
        this.h01Correction = p0;
    }
    public void setIsAc(byte p0) {
        this.isAc = p0;
    }
    public void setMu(float[] p0) {
        this.mu = p0;
    }
    public void setTime(long p0) {
        this.time = p0;
    }
}
