/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.mdb.cu3.idt.raw.dm;

import gaia.cu1.mdb.cu1.basictypes.dm.BasicObservation;

/**
 * Raw photometric (BP, RP) observation of a transit. acqFlags packs the object type and the per-window flags,
 * aocsUpdate holds one packed AOCS update per window (BP, RP); both are decoded by
 * {@link gaia.cu1.tools.dmutils.raw.PhotoObservationDmUtils}. bpGate and rpGate are CCD gate numbers.
 */
public interface PhotoObservation extends BasicObservation {
    short getAcqFlags();
    byte[] getAocsUpdate();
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
    void setAcqFlags(short acqFlags);
    void setCcdRow(byte ccdRow);
    void setGClass(byte gClass);
    void setResRefTime(short resRefTime);
}
