/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.mdb.cu3.cosmetics.dmimpl;

import gaia.cu1.mdb.cu3.cosmetics.dm.CcdHealthDt;
import gaia.cu1.tools.dmimpl.GaiaRootImpl;

public class CcdHealthDtImpl extends GaiaRootImpl implements CcdHealthDt {
    private byte ccdRow;
    private byte ccdStrip;
    private double[] crnu;
    private double[] darkSignal;
    private double[] darkSignalErr;
    private boolean[] deadLut;
    private byte gate;
    private double[] crnuErr;
    public byte getCcdRow() {
        return ccdRow;
    }
    public byte getCcdStrip() {
        return ccdStrip;
    }
    public double[] getCrnu() {
        return crnu;
    }
    public double[] getDarkSignal() {
        return darkSignal;
    }
    public double[] getDarkSignalErr() {
        return darkSignalErr;
    }
    public boolean[] getDeadLut() {
        return deadLut;
    }
    public byte getGate() {
        return gate;
    }
    public void setCcdRow(byte ccdRow) {
        this.ccdRow = ccdRow;
    }
    public void setCcdStrip(byte ccdStrip) {
        this.ccdStrip = ccdStrip;
    }
    public void setCrnu(double[] crnu) {
        this.crnu = crnu;
    }
    public void setCrnuErr(double[] crnuErr) {
        this.crnuErr = crnuErr;
    }
    public void setDarkSignal(double[] darkSignal) {
        this.darkSignal = darkSignal;
    }
    public void setDarkSignalErr(double[] darkSignalErr) {
        this.darkSignalErr = darkSignalErr;
    }
    public void setDeadLut(boolean[] deadLut) {
        this.deadLut = deadLut;
    }
    public void setGate(byte gate) {
        this.gate = gate;
    }
}
