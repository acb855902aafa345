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
    public void setCcdRow(byte ccdRow) {
        this.ccdRow = ccdRow;
    }
    public void setCcdStrip(byte ccdStrip) {
        this.ccdStrip = ccdStrip;
    }
    public void setGClass(byte gClass) {
        this.gClass = gClass;
    }
    public void setGate(byte gate) {
        this.gate = gate;
    }
    public void setLinearity(float[] linearity) {
        this.linearity = linearity;
    }
    public void setNonLinearity(int[] nonLinearity) {
        this.nonLinearity = nonLinearity;
    }
    public void setSaturation(int[] saturation) {
        this.saturation = saturation;
    }
}
