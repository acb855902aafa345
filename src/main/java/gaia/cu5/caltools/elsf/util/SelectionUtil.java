package gaia.cu5.caltools.elsf.util;

import gaia.cu1.mdb.cu3.idt.raw.dm.AstroObservation;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.exception.GaiaRuntimeException;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu1.tools.util.props.PropertyLoader;
import gaia.cu5.caltools.elsf.config.LsfPsfConfig;
import gaia.cu5.caltools.elsf.dm.CalibrationName;
import gaia.cu5.caltools.elsf.dm.DimensionName;
import gaia.cu5.caltools.elsf.dm.ELSFCalibrator;
import gaia.cu5.caltools.elsf.dm.ElsfSource;
import gaia.cu5.caltools.util.ArrayUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

import org.apache.commons.lang.ArrayUtils;

/**
 * Utility methods to select sources, observations and calibrators for ELSF calibrations.
 *
 */
public final class SelectionUtil {

    /**
     * Private constructor for utility class, not to be instantiated.
     */
    private SelectionUtil() {
        // Private constructor for utility class
    }

    /**
     * Method to select an {@link ElsfSource} for being used in an ELSF calibration having validate a given
     * {@link CCD_STRIP}.
     *
     * @param calName
     *            a valid {@link CalibrationName} for which selection is to be performed.
     * @param source
     *            to be selected or not.
     * @param ccdStrip
     *            for which the source is measured
     * @return true if the given source contains valid non default attribute values,on the given
     *         {@link CCD_STRIP}
     */

    public static boolean assessSourceStripLevelEligibility(final CalibrationName calName, final ElsfSource source,
        final CCD_STRIP ccdStrip) {

        // A transit without a source is not eligible.
        if(source == null) {
            return false;
        }

        // Check the attributes
        final int ccdStripIdx = ObsUtil.getStripIndex(ccdStrip);

        // All six arrays are indexed with the same strip index, so they must share the layout used
        // by getStripIndex.
        final double alLoc = source.getAlLocation()[ccdStripIdx];
        final double alLocErr = source.getAlLocationErr()[ccdStripIdx];
        final double acLoc = source.getAcLocation()[ccdStripIdx];
        final double acLocErr = source.getAcLocationErr()[ccdStripIdx];
        final double alRate = source.getAlRate()[ccdStripIdx];
        final double acRate = source.getAcRate()[ccdStripIdx];

        // Each entry is true when its value is NaN or infinite; a single non-finite value makes
        // the source ineligible.
        final boolean[] array = new boolean[] { !Double.isFinite(alLoc), !Double.isFinite(acLoc),
            !Double.isFinite(alLocErr), !Double.isFinite(acLocErr), !Double.isFinite(alRate), !Double.isFinite(acRate) };

        return !ArrayUtil.containsTrue(array);
    }

    /**
     * Method to select an {@link AstroObservation} for being used in an ELSF calibration having validated a given
     * {@link CCD_STRIP}.
     *
     * @param calName
     *            a valid {@link CalibrationName} for which selection is to be performed.
     * @param ao
     *            {@link AstroObservation} which is studied.
     * @param ccdStrip
     *            Strip to be checked
     * @return true if <code>ao</code> is a valid input for <code>calName</code>
     */
    public static boolean assessObservationStripEligibility(final CalibrationName calName, final AstroObservation ao,
        final CCD_STRIP ccdStrip) {

        // The health check runs first, so an unhealthy window never reaches the geometry check,
        // which can throw.
        if(!ObsUtil.windowIsHealthy(ao, ccdStrip)) {
            return false;
        }

        boolean eligible = true;

        if(!windowGeometryOk(calName, ao, ccdStrip)) {
            eligible = false;
        }

        return eligible;
    }

    /**
     * Check that the window geometry of a state of calibration is fulfilled.
     *
     * @param calName
     *            a valid {@link CalibrationName} for which selection is to be performed.
     * @param ao
     *            {@link AstroObservation} which is studied.
     * @param ccdStrip
     *            required {@link CCD_STRIP}
     * @return true if <code>ao</code> has window geometry compatible with the requirements of calibration.
     */
    private static boolean windowGeometryOk(final CalibrationName calName, final AstroObservation ao,
        final CCD_STRIP ccdStrip) {

        // window is 2d if the device is SM or AF and Gclass = 0 or 1
        final boolean windowIs2d = ccdStrip.isSm() || ccdStrip.isAf() && (ao.getGClass() < 2);

        // Only OPTCOR1D and OPTCOR2D are handled; any other calibration name throws at runtime.
        switch(calName) {

            case OPTCOR1D:
                // for 1D calibration only use 1D windows.
                if(windowIs2d) {
                    return false;
                }
                break;

            case OPTCOR2D:
                // for 2D calibration only use 2D windows
                if(!windowIs2d) {
                    return false;
                }
                break;

            default:
                throw new GaiaRuntimeException(
                    "Window geometry requirements not defined for CalibrationName " + calName);
        }

        return true;
    }

    /**
     * Method to select a dispersed subset of ElsfCalibrators.
     *
     * @param elsfCals
     *            calibrators to be reduced
     * @param lsfPsfConfig
     *            configuration bean
     * @param calName
     *            related {@link CalibrationName}
     * @return selected calibrators from <code>elsfCals</code>.
     * @throws GaiaException
     *             if <code>calName</code> is not supported.
     */
    public static List<ELSFCalibrator> getSelectedElsfCalibrators(final List<ELSFCalibrator> elsfCals,
        final LsfPsfConfig lsfPsfConfig, final CalibrationName calName) throws GaiaException {

        // This rejects unsupported names up front, with a checked exception, before any binning
        // starts.
        if(!((calName == CalibrationName.OPTCOR1D) || (calName == CalibrationName.OPTCOR2D))) {
            throw new GaiaException("CalibrationName " + calName.toString() + " is unsupported!");
        }

        final int[] binsPerDim = lsfPsfConfig.getBinsPerPsfParameterSpaceDimension();
        final int calsPerBin = lsfPsfConfig.getMaxElsfCalsPerPsfParameterSpaceBin();
        final int maxElsfCals = lsfPsfConfig.getMaxElsfCalsPerPartialSolution();
        // create new shuffled list
        final List<ELSFCalibrator> elsfCalsShuffled = new ArrayList<>(elsfCals);
        // The fixed seed makes the shuffle, and with it the selection, the same on every run for
        // the same input order.
        final Random rng = new Random(5987983L);
        Collections.shuffle(elsfCalsShuffled, rng);

        // set boundaries of binning, which is identical to selection.
        final DimensionName[] dims = new DimensionName[] { DimensionName.WAVENUMBER, DimensionName.WIN_AC_POS,
            DimensionName.ACRATE };
        final int nDims = dims.length;
        final double[] lower = new double[nDims];
        final double[] upper = new double[nDims];
        final double[] width = new double[nDims];

        // These are positions in the calibration's dimension list; indexOf returns -1 when a
        // dimension is absent from that list.
        final int nuEffDimIdx = ArrayUtils.indexOf(calName.dimensionNames, DimensionName.WAVENUMBER);
        final int winAcPosDimIdx = ArrayUtils.indexOf(calName.dimensionNames, DimensionName.WIN_AC_POS);

        lower[0] = lsfPsfConfig.getMin(nuEffDimIdx);
        upper[0] = lsfPsfConfig.getMax(nuEffDimIdx);
        lower[1] = lsfPsfConfig.getMin(winAcPosDimIdx);
        upper[1] = lsfPsfConfig.getMax(winAcPosDimIdx);
        // The AC rate limits come from properties rather than from the configuration bean.
        lower[2] = PropertyLoader.getPropertyAsDouble("gaia.cu5.caltools.elsf.util.SelectionUtil.acRateMin");
        upper[2] = PropertyLoader.getPropertyAsDouble("gaia.cu5.caltools.elsf.util.SelectionUtil.acRateMax");

        for(int dimIdx = 0; dimIdx < nDims; ++dimIdx) {
            // Example: limits 0 and 10 with 5 bins give a width of 2, so a value of 7 falls in bin
            // 3.
            width[dimIdx] = (upper[dimIdx] - lower[dimIdx]) / binsPerDim[dimIdx];
        }

        // loop through shuffled list - add an object if status is not occupied.
        // continue until (a) achieve the desired count or (b) exhaust the list
        final boolean[][][] bins = new boolean[binsPerDim[0]][binsPerDim[1]][binsPerDim[2]];
        final List<ELSFCalibrator> selectedCals = new LinkedList<>();

        // outer loop - until calsPerBin passes are done or maxElsfCals is reached.

        for(int iter = 0; iter < calsPerBin; ++iter) {

            // loop through the calibrators, claiming at most one calibrator per bin in this pass.
            final List<ELSFCalibrator> elsfCalsToRemove = new LinkedList<>();

            calLoop:
            for(final ELSFCalibrator cal : elsfCalsShuffled) {

                final double[] coords = new double[] { cal.getWaveNumber(), cal.getWinAcPosition(), cal.getAcRate() };
                final int[] bin = new int[nDims];

                // calculate bin for this object.
                // if out of bounds, skip and ignore.
                for(int dimIdx = 0; dimIdx < nDims; ++dimIdx) {
                    // The upper edge is excluded, so the floor below can never reach binsPerDim.
                    if((coords[dimIdx]) < lower[dimIdx] || (coords[dimIdx] >= upper[dimIdx])) {
                        continue calLoop;
                    }
                    bin[dimIdx] = (int) Math.floor((coords[dimIdx] - lower[dimIdx]) / width[dimIdx]);
                }

                // check if bin is occupied. If not, claim it and add cal to the selected calibrator list.
                if(!bins[bin[0]][bin[1]][bin[2]]) {
                    // In each pass only the first calibrator in shuffled order claims a bin, which
                    // spreads the selection across the parameter space.
                    selectedCals.add(cal);
                    elsfCalsToRemove.add(cal);
                    bins[bin[0]][bin[1]][bin[2]] = true;
                }

            }

            // The cap is checked only after a full pass, so one pass can overshoot it; the subList
            // below trims the excess.
            if(selectedCals.size() >= maxElsfCals) {
                break;
            } else {
                // remove from elsfCals any cal that has been added to a bin
                elsfCalsShuffled.removeAll(elsfCalsToRemove);

                // reset bins to false
                for(int i = 0; i < binsPerDim[0]; ++i) {
                    for(int j = 0; j < binsPerDim[1]; ++j) {
                        Arrays.fill(bins[i][j], false);
                    }
                }
            }
        }

        if(selectedCals.size() >= maxElsfCals) {
            // The returned list is a view backed by selectedCals, not a separate copy.
            return selectedCals.subList(0, maxElsfCals);
        } else {
            return selectedCals;
        }
    }
}
