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
    public void setBinningAc(byte binningAc) {
        this.binningAc = binningAc;
    }
    public void setBinningAl(byte binningAl) {
        this.binningAl = binningAl;
    }
    public void setCcdRow(byte ccdRow) {
        this.ccdRow = ccdRow;
    }
    public void setCcdStrip(byte ccdStrip) {
        this.ccdStrip = ccdStrip;
    }
    public void setGain(float gain) {
        this.gain = gain;
    }
    public void setNuCalibrators(Calibrator[] nuCalibrators) {
        this.nuCalibrators = nuCalibrators;
    }
    public void setTEnd(long tEnd) {
        this.tEnd = tEnd;
    }
    public void setTStart(long tStart) {
        this.tStart = tStart;
    }
}
