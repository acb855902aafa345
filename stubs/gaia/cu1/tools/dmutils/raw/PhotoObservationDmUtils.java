/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.tools.dmutils.raw;

import gaia.cu1.mdb.cu3.idt.raw.dm.PhotoObservation;
import gaia.cu1.tools.satellite.sws.SwsInfo;
import gaia.cu1.tools.satellite.telemetry.SpObjectType;

/**
 * Decodes the packed fields of a {@link PhotoObservation}.
 * <ul>
 * <li>acqFlags: the object type code ({@link SpObjectType#getCode()}) in bits 0-2 ({@link #OBJECT_TYPE_MASK}), the
 * BP window flags from bit {@link #BP_FLAGS_SHIFT} and the RP ones from bit {@link #RP_FLAGS_SHIFT}, each
 * {@link #XP_DATA_MISSING}, {@link #XP_CI_INSIDE}, {@link #XP_ABNORMAL_CI}, {@link #XP_COMPLEX_GATE},
 * {@link #XP_GATE_RELEASE}, {@link #XP_COMPLEX_AOCS_UPDATE};</li>
 * <li>aocsUpdate, {BP, RP}: packed as in the AstroObservation (first macro sample after the update in the high
 * nibble, signed AC shift in the low one); a non-zero shift is an AOCS update;</li>
 * <li>bpGate, rpGate: the gate of every sample of a window without complex gating (else see GateInfoPhoto);</li>
 * <li>bpShape, rpShape: one window-shape code per macro sample, 0x7f when transmitted whole;</li>
 * <li>bpAcWinCoord, rpAcWinCoord: the AC window coordinate relative to the AF1 AC coordinate of the transit id.</li>
 * </ul>
 */
public interface PhotoObservationDmUtils {
    int OBJECT_TYPE_MASK = 0x7;
    int BP_FLAGS_SHIFT = 3;
    int RP_FLAGS_SHIFT = 9;
    int XP_DATA_MISSING = 0x01;
    int XP_CI_INSIDE = 0x02;
    int XP_ABNORMAL_CI = 0x04;
    int XP_COMPLEX_GATE = 0x08;
    int XP_GATE_RELEASE = 0x10;
    int XP_COMPLEX_AOCS_UPDATE = 0x20;
    short getBpAcWinCoord(PhotoObservation po);
    byte[] getBpAocsUpdateMacroSampleMask(PhotoObservation po);
    byte[] getBpGateMacroSampleMask(PhotoObservation po);
    byte[] getBpGateSampleMask(PhotoObservation po);
    SwsInfo getBpSwsInfo(PhotoObservation po);
    SpObjectType getObjectType(PhotoObservation po);
    short getRpAcWinCoord(PhotoObservation po);
    byte[] getRpAocsUpdateMacroSampleMask(PhotoObservation po);
    byte[] getRpGateMacroSampleMask(PhotoObservation po);
    byte[] getRpGateSampleMask(PhotoObservation po);
    SwsInfo getRpSwsInfo(PhotoObservation po);
    byte getWindowClass(PhotoObservation po);
    boolean hasBpAbnormalCI(PhotoObservation po);
    boolean hasBpAocsUpdate(PhotoObservation po);
    boolean hasBpCiInside(PhotoObservation po);
    boolean hasBpComplexAocsUpdate(PhotoObservation po);
    boolean hasBpComplexGate(PhotoObservation po);
    boolean hasBpGate(PhotoObservation po);
    boolean hasBpGateRelease(PhotoObservation po);
    boolean hasBpIrregularShape(PhotoObservation po);
    boolean hasBpZeroSamples(PhotoObservation po);
    boolean hasRpAbnormalCI(PhotoObservation po);
    boolean hasRpAocsUpdate(PhotoObservation po);
    boolean hasRpCiInside(PhotoObservation po);
    boolean hasRpComplexAocsUpdate(PhotoObservation po);
    boolean hasRpComplexGate(PhotoObservation po);
    boolean hasRpGate(PhotoObservation po);
    boolean hasRpGateRelease(PhotoObservation po);
    boolean hasRpIrregularShape(PhotoObservation po);
    boolean hasRpZeroSamples(PhotoObservation po);
    boolean isBpDataMissing(PhotoObservation po);
    boolean isBpTruncated(PhotoObservation po);
    boolean isRpDataMissing(PhotoObservation po);
    boolean isRpTruncated(PhotoObservation po);
}
