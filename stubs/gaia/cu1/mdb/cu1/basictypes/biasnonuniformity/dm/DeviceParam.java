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
    void setAcMax(float p0);
    void setAcMin(float p0);
    void setAlMax(long p0);
    void setAlMin(long p0);
    void setBinningAc(byte p0);
    void setBinningAl(byte p0);
    void setCcdRow(byte p0);
    void setCcdStrip(byte p0);
    void setCreationDate(long p0);
    void setEndTime(long p0);
    void setGain(float p0);
    void setIsMeasured(boolean p0);
    void setIsNormalised(boolean p0);
    void setOrigin(String p0);
    void setStartTime(long p0);
}
