/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.mdb.cu3.empiricallsf.dm;

public interface OpticalCorrections extends Solution {
    long getBasisComponentSetId();
    byte getCcdRow();
    byte getCcdStrip();
    byte getFov();
    byte getGate();
    long getMeanLsfId();
    byte getWinClass();
    void setBasisComponentSetId(long basisComponentSetId);
    void setCcdRow(byte ccdRow);
    void setCcdStrip(byte ccdStrip);
    void setFov(byte fov);
    void setGate(byte gate);
    void setMeanLsfId(long meanLsfId);
    void setWinClass(byte winClass);
}
