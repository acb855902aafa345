package gaia.cu5.caltools.elsf.util;

import gaia.cu1.mdb.cu3.empiricallsf.dm.MeanLsf;
import gaia.cu5.caltools.elsf.dm.CalibrationUnit;

import java.util.LinkedList;
import java.util.List;

/**
 * Functions that operate on a list of meanLsfs.
 */
public abstract class MeanLsfUtil {

    /**
     * Private constructor to avoid instantiation.
     */
    private MeanLsfUtil() {

    }

    /**
     * Finds the MeanLsf relating to a specified CalibrationUnit and OBMT, using
     * the most recent MeanLsf with start time not after the OBMT of input. Returns
     * null if no MeanLsf matches the conditions.
     * 
     * @param meanLsfs
     *            List of MeanLsf objects to search.
     * @param calUnit
     *            Calibration unit to search for.
     * @param obmtNs
     *            OBMT to match against, MeanLsf start time must be at or below this
     * @return The matching MeanLsf, null if not found.
     */
    public static MeanLsf findMeanLsfForCalUnitObmt(List<MeanLsf> meanLsfs, CalibrationUnit calUnit, long obmtNs) {
        // The start time is only compared once latestMeanLsf is set, so the MIN_VALUE start does
        // not decide the first match.
        long latestMeanLsfStartTimeNs = Long.MIN_VALUE;
        MeanLsf latestMeanLsf = null;

        for (MeanLsf meanLsf : meanLsfs) {
            // Find correct CCU AND are meanLsf start times not after OBMT
            if (CalibrationUnitUtil.getCalibrationUnit(meanLsf).equals(calUnit) &&
                    meanLsf.getStartTime() <= obmtNs) {

                // Are we more recent?
                if (latestMeanLsf == null || meanLsf.getStartTime() > latestMeanLsfStartTimeNs) {
                    latestMeanLsfStartTimeNs = meanLsf.getStartTime();
                    latestMeanLsf = meanLsf;
                }

            }
        }

        return latestMeanLsf;

    }

    /**
     * Finds all MeanLsfs from the list with the specifed CalibrationUnit.
     * 
     * @param meanLsfs
     *            List of MeanLsf objects to search.
     * @param calUnit
     *            Calibration unit to search for.
     * @return The list of matching MeanLsf objects
     */
    public static List<MeanLsf> findMeanLsfsForCalUnit(List<MeanLsf> meanLsfs, CalibrationUnit calUnit) {

        // Input order is kept; an empty list, never null, is returned when nothing matches.
        List<MeanLsf> meanLsfsForCalUnit = new LinkedList<MeanLsf>();

        for (MeanLsf meanLsf : meanLsfs) {
            if (CalibrationUnitUtil.getCalibrationUnit(meanLsf).equals(calUnit)) {
                meanLsfsForCalUnit.add(meanLsf);
            }
        }

        return meanLsfsForCalUnit;
    }

}
