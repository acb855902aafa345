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
    void setAcColumn(short acColumn);
    void setBinningAc(byte binningAc);
    void setFlags(byte flags);
    void setFreezeInterrupt(short freezeInterrupt);
    void setNBraking(byte nBraking);
    void setNFlush(short nFlush);
    void setNSamples(short nSamples);
    void setSequenceId(int sequenceId);
    void setSignal(float signal);
    void setTEnd(int tEnd);
    void setTStart(int tStart);
    void setTimeStamp(long timeStamp);
}
