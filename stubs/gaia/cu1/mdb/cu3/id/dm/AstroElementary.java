/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.mdb.cu3.id.dm;

import gaia.cu1.mdb.cu1.basictypes.dm.BasicObservation;

/**
 * Astrometric elementary (image parameters of one transit). The per-window arrays hold SM at index 0 and
 * AF1-AF9 at 1-9; ccdAcqFlags and gates have the packed layouts of the raw AstroObservation, ipdStatus holds the
 * ordinal of the IPD result per window, transitProcFlags the transit processing flags; all are decoded by
 * {@link gaia.cu1.tools.dmutils.id.AstroElementaryDmUtils}.
 */
public interface AstroElementary extends BasicObservation {
    short[] getAcWinCoord();
    byte getAf1Centring();
    float[] getAlCentroid();
    byte[] getCcdAcqFlags();
    short[] getDistToLastCi();
    float[] getFlux();
    byte[] getGates();
    byte getGClass();
    byte[] getIpdStatus();
    float[] getMu();
    short getPriority();
    short getTransitProcFlags();
    void setAcWinCoord(short[] acWinCoord);
    void setAf1Centring(byte af1Centring);
    void setAlCentroid(float[] alCentroid);
    void setCcdAcqFlags(byte[] ccdAcqFlags);
    void setDistToLastCi(short[] distToLastCi);
    void setGClass(byte gClass);
    void setGates(byte[] gates);
    void setMu(float[] mu);
    void setTransitProcFlags(short transitProcFlags);
}
