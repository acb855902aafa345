/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.tools.dmutils.raw;

import gaia.cu1.mdb.cu3.idt.raw.dm.AstroObservation;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.satellite.sws.SwsInfo;

/**
 * Decodes the packed fields of an {@link AstroObservation}. Window indices: smAfIdx has SM at 0 and AF1-AF9 at
 * 1-9 (the layout of the per-window arrays), afIdx has AF1 at 0.
 * <ul>
 * <li>ccdAcqFlags, per window: {@link #ACQ_WINDOW_MISSING}, {@link #ACQ_MISSING_SAMPLES},
 * {@link #ACQ_CI_INSIDE_WINDOW}, {@link #ACQ_AOCS_UPDATE}, {@link #ACQ_COMPLEX_CI}, {@link #ACQ_WIDE_WINDOW};</li>
 * <li>gates, per window: the gate number of the central sample (SM: the permanent gate) in the low nibble, and
 * {@link #GATE_NON_NOMINAL} (the lines' gates are in GateInfoAstro), {@link #GATE_MULTIPLE}, {@link #GATE_RELEASE};</li>
 * <li>aocsUpdate, per window: the first macro sample after the update in the high nibble, the signed AC shift
 * [pixels] applied from there on in the low nibble;</li>
 * <li>acWinCoord, per window: the AC window coordinate relative to the AF1 AC coordinate of the transit id;</li>
 * <li>AL window coordinates: OBMT [ns] of the last TDI line of the first AL sample of the window.</li>
 * </ul>
 */
public interface AstroObservationDmUtils {
    int ACQ_WINDOW_MISSING = 0x01;
    int ACQ_MISSING_SAMPLES = 0x02;
    int ACQ_CI_INSIDE_WINDOW = 0x04;
    int ACQ_AOCS_UPDATE = 0x08;
    int ACQ_COMPLEX_CI = 0x10;
    int ACQ_WIDE_WINDOW = 0x40;
    int GATE_NUMBER_MASK = 0x0F;
    int GATE_NON_NOMINAL = 0x10;
    int GATE_MULTIPLE = 0x20;
    int GATE_RELEASE = 0x40;
    short getAcWinCoord(AstroObservation ao, int smAfIdx);
    long getAfAlWinCoordObmt(AstroObservation ao, int afIdx) throws GaiaException;
    int getAfCentering(AstroObservation ao, int afIdx);
    int getAfCentralSampleGateNumber(AstroObservation ao, int afIdx);
    int[] getAfSamples(AstroObservation ao, int afIdx);
    long[] getAlWinCoordObmtArray(AstroObservation ao) throws GaiaException;
    byte[] getAocsUpdateMask(AstroObservation ao, int smAfIdx);
    long getSmAlWinCoordObmt(AstroObservation ao) throws GaiaException;
    int getSmPermanentGate(AstroObservation ao);
    SwsInfo getSwsInfo(AstroObservation ao, int smAfIdx);
    boolean hasAfAocsUpdate(AstroObservation ao, int afIdx);
    boolean hasAfComplexCi(AstroObservation ao, int afIdx);
    boolean hasAfGateRelease(AstroObservation ao, int afIdx);
    boolean hasAfMultipleGate(AstroObservation ao, int afIdx);
    boolean[] hasAfMultipleGateArray(AstroObservation ao);
    boolean hasAfNonNominalGate(AstroObservation ao, int afIdx);
    boolean hasAocsUpdate(AstroObservation ao, int smAfIdx);
    boolean hasCiInsideWindow(AstroObservation ao, int smAfIdx);
    boolean hasIrregularShape(AstroObservation ao);
    boolean hasMissingSamples(AstroObservation ao, int smAfIdx);
    boolean isMissingWindow(AstroObservation ao, int smAfIdx);
    boolean isWideWindow(AstroObservation ao, int smAfIdx);
}
