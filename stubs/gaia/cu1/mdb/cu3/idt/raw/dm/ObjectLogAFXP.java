/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.mdb.cu3.idt.raw.dm;

import gaia.cu1.mdb.cu1.basictypes.dm.BasicObservation;

public interface ObjectLogAFXP extends BasicObservation {
    byte getGClass();
    short getGMag();
    short getGPriority();
    short getResRefTime();
    byte getSpVariant();
    long getXpOffset();
    void setGClass(byte gClass);
    void setResRefTime(short resRefTime);
    void setSpVariant(byte spVariant);
}
