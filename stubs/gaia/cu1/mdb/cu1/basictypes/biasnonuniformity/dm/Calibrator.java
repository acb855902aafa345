/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm;

import gaia.cu1.tools.dm.GaiaRoot;

public interface Calibrator extends GaiaRoot {
    short getAcColumn();
    byte getBinningAc();
    byte getFlags();
    short getFreezeInterrupt();
    byte getNBraking();
    short getNFlush();
    short getNSamples();
    int getSequenceId();
    float getSignal();
    int getTEnd();
    int getTStart();
    long getTimeStamp();
    void setAcColumn(short p0);
    void setBinningAc(byte p0);
    void setFlags(byte p0);
    void setFreezeInterrupt(short p0);
    void setNBraking(byte p0);
    void setNFlush(short p0);
    void setNSamples(short p0);
    void setSequenceId(int p0);
    void setSignal(float p0);
    void setTEnd(int p0);
    void setTStart(int p0);
    void setTimeStamp(long p0);
}
