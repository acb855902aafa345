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
    void setBasisComponentSetId(long p0);
    void setCcdRow(byte p0);
    void setCcdStrip(byte p0);
    void setFov(byte p0);
    void setGate(byte p0);
    void setMeanLsfId(long p0);
    void setWinClass(byte p0);
}
