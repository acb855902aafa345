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
    void setCcdGate(byte ccdGate);
    void setCcdRow(byte ccdRow);
    void setCcdStrip(byte ccdStrip);
    void setDescription(String description);
    void setEndTime(long endTime);
    void setFov(byte fov);
    void setIsApplicationEvent(boolean isApplicationEvent);
    void setIsDeterminationEvent(boolean isDeterminationEvent);
    void setStartTime(long startTime);
    void setWinClass(byte winClass);
}
