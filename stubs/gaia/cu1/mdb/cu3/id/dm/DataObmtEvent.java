/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.mdb.cu3.id.dm;

import gaia.cu1.tools.dm.GaiaRoot;

public interface DataObmtEvent extends GaiaRoot {
    byte getCcdGate();
    byte getCcdRow();
    byte getCcdStrip();
    String getDescription();
    long getEndTime();
    byte getFov();
    boolean getIsApplicationEvent();
    boolean getIsDeterminationEvent();
    long getStartTime();
    byte getWinClass();
    void setCcdGate(byte p0);
    void setCcdRow(byte p0);
    void setCcdStrip(byte p0);
    void setDescription(String p0);
    void setEndTime(long p0);
    void setFov(byte p0);
    void setIsApplicationEvent(boolean p0);
    void setIsDeterminationEvent(boolean p0);
    void setStartTime(long p0);
    void setWinClass(byte p0);
}
