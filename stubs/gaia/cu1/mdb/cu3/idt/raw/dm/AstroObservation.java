/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.mdb.cu3.idt.raw.dm;

import gaia.cu1.mdb.cu1.basictypes.dm.BasicObservation;

public interface AstroObservation extends BasicObservation {
    byte[] getAcWinCoord();
    int[] getAfSamples();
    byte[] getCcdAcqFlags();
    byte getCcdRow();
    short[] getDistToLastCi();
    byte getGClass();
    short getGMag();
    int getObjectType();
    short getResRefTime();
    byte[] getShapeAf();
    int[] getSmSamples();
    void setAcWinCoord(byte[] p0);
    void setAocsUpdate(byte[] p0);
    void setCcdAcqFlags(byte[] p0);
    void setCcdRow(byte p0);
    void setDistToLastCi(short[] p0);
    void setGClass(byte p0);
    void setGMag(short p0);
    void setResRefTime(short p0);
}
