/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.mdb.cu3.idt.raw.dm;

import gaia.cu1.mdb.cu1.basictypes.dm.BasicObservation;

public interface PhotoObservation extends BasicObservation {
    short getBpAcWinCoord();
    byte getBpGate();
    int[] getBpSamples();
    byte[] getBpShape();
    byte getCcdRow();
    short getDistToLastCiBp();
    short getDistToLastCiRp();
    byte getGClass();
    short getGMag();
    short getResRefTime();
    short getRpAcWinCoord();
    byte getRpGate();
    int[] getRpSamples();
    byte[] getRpShape();
    byte getXpOffset();
    void setAcqFlags(short p0);
    void setCcdRow(byte p0);
    void setGClass(byte p0);
    void setResRefTime(short p0);
}
