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
    void setCcdGate(byte ccdGate);
    void setCcdRow(byte ccdRow);
    void setCcdStrip(byte ccdStrip);
    void setFov(byte fov);
    void setGClass(byte gClass);
    void setH01Correction(double[] h01Correction);
    void setIsAc(byte isAc);
    void setMu(float[] mu);
    void setTime(long time);
}
