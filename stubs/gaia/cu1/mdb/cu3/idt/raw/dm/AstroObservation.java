/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.mdb.cu3.idt.raw.dm;

import gaia.cu1.mdb.cu1.basictypes.dm.BasicObservation;

/**
 * Raw astrometric (SM, AF) observation of a transit. The per-window arrays (acWinCoord, ccdAcqFlags,
 * distToLastCi, gates, aocsUpdate) hold one entry per window, SM at index 0 and AF1-AF9 at 1-9; their packed
 * layouts are those decoded by {@link gaia.cu1.tools.dmutils.raw.AstroObservationDmUtils}. afSamples holds the
 * samples of AF1 to AF9 back to back.
 */
public interface AstroObservation extends BasicObservation {
    byte[] getAcWinCoord();
    /** Centring of the AF1 window (the AF2-AF9 windows are centred, 3). */
    byte getAf1Centring();
    int[] getAfSamples();
    byte[] getAocsUpdate();
    byte[] getCcdAcqFlags();
    byte getCcdRow();
    short[] getDistToLastCi();
    byte[] getGates();
    byte getGClass();
    short getGMag();
    int getObjectType();
    short getResRefTime();
    byte[] getShapeAf();
    int[] getSmSamples();
    void setAcWinCoord(byte[] acWinCoord);
    void setAocsUpdate(byte[] aocsUpdate);
    void setCcdAcqFlags(byte[] ccdAcqFlags);
    void setCcdRow(byte ccdRow);
    void setDistToLastCi(short[] distToLastCi);
    void setGClass(byte gClass);
    void setGMag(short gMag);
    void setResRefTime(short resRefTime);
}
