/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.mdb.cu3.cosmetics.dmimpl;

import gaia.cu1.mdb.cu3.cosmetics.dm.CcdPerformance;
import gaia.cu1.tools.dmimpl.GaiaRootImpl;

public class CcdPerformanceImpl extends GaiaRootImpl implements CcdPerformance {
    private byte ccdRow;
    private byte ccdStrip;
    private byte gClass;
    private byte gate;
    private float[] linearity;
    private int[] nonLinearity;
    private int[] saturation;
    public byte getCcdRow() {
        return ccdRow;
    }
    public byte getCcdStrip() {
        return ccdStrip;
    }
    public byte getGClass() {
        return gClass;
    }
    public byte getGate() {
        return gate;
    }
    public float[] getLinearity() {
        return linearity;
    }
    public int[] getNonLinearity() {
        return nonLinearity;
    }
    public int[] getSaturation() {
        return saturation;
    }
    public void setCcdRow(byte p0) {
        this.ccdRow = p0;
    }
    public void setCcdStrip(byte p0) {
        this.ccdStrip = p0;
    }
    public void setGClass(byte p0) {
        this.gClass = p0;
    }
    public void setGate(byte p0) {
        this.gate = p0;
    }
    public void setLinearity(float[] p0) {
        this.linearity = p0;
    }
    public void setNonLinearity(int[] p0) {
        this.nonLinearity = p0;
    }
    public void setSaturation(int[] p0) {
        this.saturation = p0;
    }
}
