/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.tools.dmutils.id;

import gaia.cu1.mdb.cu3.id.dm.AstroElementary;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;

/**
 * Decodes the packed fields of an {@link AstroElementary}. Window indices as for the AstroObservation (smAfIdx:
 * SM 0, AF1-AF9 1-9; afIdx: AF1 0); ccdAcqFlags and gates have the AstroObservation layouts
 * ({@link gaia.cu1.tools.dmutils.raw.AstroObservationDmUtils}); ipdStatus holds the {@link IpdResult} ordinal per
 * window; transitProcFlags holds {@link #PROC_COLOUR_PROBLEM} and, in bits 4-6, the bias PEM offset-instability
 * strategy (1 {@link BiasPemOiStrategy#PRESCAN}, 2 {@link BiasPemOiStrategy#PRESCAN_AND_PEMNU_BASELINE}, 3
 * {@link BiasPemOiStrategy#FULL_PEMNU}).
 */
public interface AstroElementaryDmUtils {
    int PROC_COLOUR_PROBLEM = 0x01;
    int PROC_PEM_OI_MASK = 0x70;
    int PROC_PEM_OI_SHIFT = 4;
    int getAfCentralSampleGateNumber(AstroElementary ae, int afIdx);
    /** The requested bias strategy, null when none is coded. */
    AstroElementaryDmUtils.BiasPemOiStrategy getBiasPemOiStrategy(AstroElementary ae);
    CCD_ROW getCcdRowEnum(AstroElementary ae);
    AstroElementaryDmUtils.IpdResult getIpdResult(AstroElementary ae, int smAfIdx);
    int getSmPermanentGate(AstroElementary ae);
    boolean hasAfComplexCi(AstroElementary ae, int afIdx);
    boolean hasAfNonNominalGate(AstroElementary ae, int afIdx);
    boolean hasColourProblems(AstroElementary ae);
    boolean hasMissingSamples(AstroElementary ae, int smAfIdx);
    boolean[] hasWideWindowArray(AstroElementary ae);
    boolean isWideWindow(AstroElementary ae, int smAfIdx);
    public enum BiasPemOiStrategy {
        PRESCAN, PRESCAN_AND_PEMNU_BASELINE, FULL_PEMNU;
    }
    public enum IpdResult {
        PENDING, NOT_ENOUGH_SAMPLES, ILLEGAL_AMPLITUDE, ILLEGAL_COORDINATE, NO_LSF_AVAIL, MAX_ITERATION_EXCEEDED, CRASHED, SUCCESS, FAILED_ITERATION, ODD_LSF;
    }
}
