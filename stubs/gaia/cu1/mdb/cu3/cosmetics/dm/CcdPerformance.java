/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.mdb.cu3.cosmetics.dm;

import gaia.cu1.tools.dm.GaiaRoot;

public interface CcdPerformance extends GaiaRoot {
    byte getCcdRow();
    byte getCcdStrip();
    byte getGClass();
    byte getGate();
    float[] getLinearity();
    int[] getNonLinearity();
    int[] getSaturation();
    void setCcdRow(byte ccdRow);
    void setCcdStrip(byte ccdStrip);
    void setGClass(byte gClass);
    void setGate(byte gate);
    void setLinearity(float[] linearity);
    void setNonLinearity(int[] nonLinearity);
    void setSaturation(int[] saturation);
}
