/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.mdb.cu3.cosmetics.dmimpl;

import gaia.cu1.mdb.cu3.cosmetics.dm.CcdSaturation;

public class CcdSaturationImpl implements CcdSaturation, java.io.Serializable {
    private int adcSat;
    private byte ccdRow;
    private byte ccdStrip;
    private long solutionId;
    public int getAdcSat() {
        return adcSat;
    }
    public byte getCcdRow() {
        return ccdRow;
    }
    public byte getCcdStrip() {
        return ccdStrip;
    }
    public void setAdcSat(int p0) {
        this.adcSat = p0;
    }
    public void setCcdRow(byte p0) {
        this.ccdRow = p0;
    }
    public void setCcdStrip(byte p0) {
        this.ccdStrip = p0;
    }
    public long getSolutionId() {
        return solutionId;
    }
    public void setSolutionId(long p0) {
        this.solutionId = p0;
    }
}
