/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.tools.dmutils.id;

import gaia.cu1.mdb.cu3.id.dm.AstroElementary;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;

public interface AstroElementaryDmUtils {
    int getAfCentralSampleGateNumber(AstroElementary p0, int p1);
    AstroElementaryDmUtils.BiasPemOiStrategy getBiasPemOiStrategy(AstroElementary p0);
    CCD_ROW getCcdRowEnum(AstroElementary p0);
    AstroElementaryDmUtils.IpdResult getIpdResult(AstroElementary p0, int p1);
    int getSmPermanentGate(AstroElementary p0);
    boolean hasAfComplexCi(AstroElementary p0, int p1);
    boolean hasAfNonNominalGate(AstroElementary p0, int p1);
    boolean hasColourProblems(AstroElementary p0);
    boolean hasMissingSamples(AstroElementary p0, int p1);
    boolean[] hasWideWindowArray(AstroElementary p0);
    boolean isWideWindow(AstroElementary p0, int p1);
    public enum BiasPemOiStrategy {
        PRESCAN, PRESCAN_AND_PEMNU_BASELINE, FULL_PEMNU;
    }
    public enum IpdResult {
        PENDING, NOT_ENOUGH_SAMPLES, ILLEGAL_AMPLITUDE, ILLEGAL_COORDINATE, NO_LSF_AVAIL, MAX_ITERATION_EXCEEDED, CRASHED, SUCCESS, FAILED_ITERATION, ODD_LSF;
    }
}
