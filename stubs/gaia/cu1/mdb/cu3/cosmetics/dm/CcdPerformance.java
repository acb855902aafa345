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
    void setCcdRow(byte p0);
    void setCcdStrip(byte p0);
    void setGClass(byte p0);
    void setGate(byte p0);
    void setLinearity(float[] p0);
    void setNonLinearity(int[] p0);
    void setSaturation(int[] p0);
}
