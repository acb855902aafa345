/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.mdb.cu3.cosmetics.dmimpl;

import gaia.cu1.mdb.cu3.cosmetics.dm.CcdSaturation;
import gaia.cu1.tools.dmimpl.GaiaRootImpl;

public class CcdSaturationImpl extends GaiaRootImpl implements CcdSaturation {
    private int adcSat;
    private byte ccdRow;
    private byte ccdStrip;
    public int getAdcSat() {
        return adcSat;
    }
    public byte getCcdRow() {
        return ccdRow;
    }
    public byte getCcdStrip() {
        return ccdStrip;
    }
    public void setAdcSat(int adcSat) {
        this.adcSat = adcSat;
    }
    public void setCcdRow(byte ccdRow) {
        this.ccdRow = ccdRow;
    }
    public void setCcdStrip(byte ccdStrip) {
        this.ccdStrip = ccdStrip;
    }
}
