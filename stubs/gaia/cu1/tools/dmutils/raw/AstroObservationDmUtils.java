/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.tools.dmutils.raw;

import gaia.cu1.mdb.cu3.idt.raw.dm.AstroObservation;
import gaia.cu1.tools.satellite.sws.SwsInfo;

public interface AstroObservationDmUtils {
    short getAcWinCoord(AstroObservation p0, int p1);
    long getAfAlWinCoordObmt(AstroObservation p0, int p1);
    int getAfCentering(AstroObservation p0, int p1);
    int getAfCentralSampleGateNumber(AstroObservation p0, int p1);
    int[] getAfSamples(AstroObservation p0, int p1);
    long[] getAlWinCoordObmtArray(AstroObservation p0);
    byte[] getAocsUpdateMask(AstroObservation p0, int p1);
    long getSmAlWinCoordObmt(AstroObservation p0);
    int getSmPermanentGate(AstroObservation p0);
    SwsInfo getSwsInfo(AstroObservation p0, int p1);
    boolean hasAfAocsUpdate(AstroObservation p0, int p1);
    boolean hasAfComplexCi(AstroObservation p0, int p1);
    boolean hasAfGateRelease(AstroObservation p0, int p1);
    boolean hasAfMultipleGate(AstroObservation p0, int p1);
    boolean[] hasAfMultipleGateArray(AstroObservation p0);
    boolean hasAfNonNominalGate(AstroObservation p0, int p1);
    boolean hasAocsUpdate(AstroObservation p0, int p1);
    boolean hasCiInsideWindow(AstroObservation p0, int p1);
    boolean hasIrregularShape(AstroObservation p0);
    boolean hasMissingSamples(AstroObservation p0, int p1);
    boolean isMissingWindow(AstroObservation p0, int p1);
    boolean isWideWindow(AstroObservation p0, int p1);
}
