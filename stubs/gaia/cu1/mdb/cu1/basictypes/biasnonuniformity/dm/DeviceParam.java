/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm;

import gaia.cu1.tools.dm.GaiaRoot;

public interface DeviceParam extends GaiaRoot {
    float getAcMax();
    float getAcMin();
    long getAlMax();
    long getAlMin();
    byte getBinningAc();
    byte getBinningAl();
    byte getCcdRow();
    byte getCcdStrip();
    long getCreationDate();
    long getEndTime();
    float getGain();
    boolean getIsMeasured();
    boolean getIsNormalised();
    String getOrigin();
    long getStartTime();
    void setAcMax(float acMax);
    void setAcMin(float acMin);
    void setAlMax(long alMax);
    void setAlMin(long alMin);
    void setBinningAc(byte binningAc);
    void setBinningAl(byte binningAl);
    void setCcdRow(byte ccdRow);
    void setCcdStrip(byte ccdStrip);
    void setCreationDate(long creationDate);
    void setEndTime(long endTime);
    void setGain(float gain);
    void setIsMeasured(boolean isMeasured);
    void setIsNormalised(boolean isNormalised);
    void setOrigin(String origin);
    void setStartTime(long startTime);
}
