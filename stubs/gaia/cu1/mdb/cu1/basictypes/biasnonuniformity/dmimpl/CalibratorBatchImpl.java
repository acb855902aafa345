/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dmimpl;

import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.Calibrator;
import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.CalibratorBatch;
import gaia.cu1.tools.dmimpl.GaiaRootImpl;

public class CalibratorBatchImpl extends GaiaRootImpl implements CalibratorBatch {
    private static final long serialVersionUID = 1L;
    private byte binningAc;
    private byte binningAl;
    private byte ccdRow;
    private byte ccdStrip;
    private float gain;
    private Calibrator[] nuCalibrators;
    private long tEnd;
    private long tStart;
    public byte getBinningAc() {
        return binningAc;
    }
    public byte getBinningAl() {
        return binningAl;
    }
    public byte getCcdRow() {
        return ccdRow;
    }
    public byte getCcdStrip() {
        return ccdStrip;
    }
    public float getGain() {
        return gain;
    }
    public Calibrator[] getNuCalibrators() {
        return nuCalibrators;
    }
    public long getTEnd() {
        return tEnd;
    }
    public long getTStart() {
        return tStart;
    }
    public void setBinningAc(byte p0) {
        this.binningAc = p0;
    }
    public void setBinningAl(byte p0) {
        this.binningAl = p0;
    }
    public void setCcdRow(byte p0) {
        this.ccdRow = p0;
    }
    public void setCcdStrip(byte p0) {
        this.ccdStrip = p0;
    }
    public void setGain(float p0) {
        this.gain = p0;
    }
    public void setNuCalibrators(Calibrator[] p0) {
        this.nuCalibrators = p0;
    }
    public void setTEnd(long p0) {
        this.tEnd = p0;
    }
    public void setTStart(long p0) {
        this.tStart = p0;
    }
}
