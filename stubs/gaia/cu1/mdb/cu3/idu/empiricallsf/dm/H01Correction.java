/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.mdb.cu3.idu.empiricallsf.dm;

import gaia.cu1.tools.dm.GaiaRoot;

public interface H01Correction extends GaiaRoot {
    byte getCcdGate();
    byte getCcdRow();
    byte getCcdStrip();
    byte getFov();
    byte getGClass();
    double[] getH01Correction();
    void setCcdGate(byte p0);
    void setCcdRow(byte p0);
    void setCcdStrip(byte p0);
    void setFov(byte p0);
    void setGClass(byte p0);
    void setH01Correction(double[] p0);
    void setIsAc(byte p0);
    void setMu(float[] p0);
    void setTime(long p0);
}
