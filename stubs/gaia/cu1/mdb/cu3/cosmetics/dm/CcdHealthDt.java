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
    void setCcdRow(byte ccdRow);
    void setCcdStrip(byte ccdStrip);
    void setCrnu(double[] crnu);
    void setCrnuErr(double[] crnuErr);
    void setDarkSignal(double[] darkSignal);
    void setDarkSignalErr(double[] darkSignalErr);
    void setDeadLut(boolean[] deadLut);
    void setGate(byte gate);
}
