/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.mdb.cu3.cosmetics.dm;

import gaia.cu1.tools.dm.GaiaRoot;

public interface CcdHealthDt extends GaiaRoot {
    byte getCcdRow();
    byte getCcdStrip();
    double[] getCrnu();
    double[] getDarkSignal();
    double[] getDarkSignalErr();
    boolean[] getDeadLut();
    byte getGate();
    void setCcdRow(byte p0);
    void setCcdStrip(byte p0);
    void setCrnu(double[] p0);
    void setCrnuErr(double[] p0);
    void setDarkSignal(double[] p0);
    void setDarkSignalErr(double[] p0);
    void setDeadLut(boolean[] p0);
    void setGate(byte p0);
}
