/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.mdb.cu3.cosmetics.dm;

import gaia.cu1.tools.dm.GaiaRoot;

public interface CcdSaturation extends GaiaRoot {
    int getAdcSat();
    byte getCcdRow();
    byte getCcdStrip();
    void setAdcSat(int adcSat);
    void setCcdRow(byte ccdRow);
    void setCcdStrip(byte ccdStrip);
}
