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
    public void setCcdRow(byte p0) {
        this.ccdRow = p0;
    }
    public void setCcdStrip(byte p0) {
        this.ccdStrip = p0;
    }
    public void setCrnu(double[] p0) {
        this.crnu = p0;
    }
    public void setCrnuErr(double[] p0) {
        this.crnuErr = p0;
    }
    public void setDarkSignal(double[] p0) {
        this.darkSignal = p0;
    }
    public void setDarkSignalErr(double[] p0) {
        this.darkSignalErr = p0;
    }
    public void setDeadLut(boolean[] p0) {
        this.deadLut = p0;
    }
    public void setGate(byte p0) {
        this.gate = p0;
    }
}
