/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.tools.dmutils.raw;

import gaia.cu1.mdb.cu3.idt.raw.dm.PhotoObservation;
import gaia.cu1.tools.satellite.sws.SwsInfo;
import gaia.cu1.tools.satellite.telemetry.SpObjectType;

public interface PhotoObservationDmUtils {
    short getBpAcWinCoord(PhotoObservation p0);
    byte[] getBpAocsUpdateMacroSampleMask(PhotoObservation p0);
    byte[] getBpGateMacroSampleMask(PhotoObservation p0);
    byte[] getBpGateSampleMask(PhotoObservation p0);
    SwsInfo getBpSwsInfo(PhotoObservation p0);
    SpObjectType getObjectType(PhotoObservation p0);
    short getRpAcWinCoord(PhotoObservation p0);
    byte[] getRpAocsUpdateMacroSampleMask(PhotoObservation p0);
    byte[] getRpGateMacroSampleMask(PhotoObservation p0);
    byte[] getRpGateSampleMask(PhotoObservation p0);
    SwsInfo getRpSwsInfo(PhotoObservation p0);
    byte getWindowClass(PhotoObservation p0);
    boolean hasBpAbnormalCI(PhotoObservation p0);
    boolean hasBpAocsUpdate(PhotoObservation p0);
    boolean hasBpCiInside(PhotoObservation p0);
    boolean hasBpComplexAocsUpdate(PhotoObservation p0);
    boolean hasBpComplexGate(PhotoObservation p0);
    boolean hasBpGate(PhotoObservation p0);
    boolean hasBpGateRelease(PhotoObservation p0);
    boolean hasBpIrregularShape(PhotoObservation p0);
    boolean hasBpZeroSamples(PhotoObservation p0);
    boolean hasRpAbnormalCI(PhotoObservation p0);
    boolean hasRpAocsUpdate(PhotoObservation p0);
    boolean hasRpCiInside(PhotoObservation p0);
    boolean hasRpComplexAocsUpdate(PhotoObservation p0);
    boolean hasRpComplexGate(PhotoObservation p0);
    boolean hasRpGate(PhotoObservation p0);
    boolean hasRpGateRelease(PhotoObservation p0);
    boolean hasRpIrregularShape(PhotoObservation p0);
    boolean hasRpZeroSamples(PhotoObservation p0);
    boolean isBpDataMissing(PhotoObservation p0);
    boolean isBpTruncated(PhotoObservation p0);
    boolean isRpDataMissing(PhotoObservation p0);
    boolean isRpTruncated(PhotoObservation p0);
}
