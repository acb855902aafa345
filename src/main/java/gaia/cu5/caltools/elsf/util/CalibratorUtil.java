package gaia.cu5.caltools.elsf.util;

import gaia.cu5.caltools.elsf.dm.ELSFCalibrator;
import gaia.cu5.caltools.elsf.dm.ElsfObservationKey;
import gaia.cu5.caltools.elsf.dmimpl.ElsfObservationKeyImpl;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A class for utility methods useful when dealing with calibrators.
 */
public final class CalibratorUtil {
    /** The logger */
    protected static final Logger LOGGER = LoggerFactory.getLogger(CalibratorUtil.class);

    private CalibratorUtil() {
        // Empty constructor to prevent instantiation
    }


    /**
     * Gets the instrumental number of source electrons represented by a
     * calibrator.
     * 
     * <p>
     * The calibrator flux is multiplied by the integration time of the CCD gate and divided by the
     * calibrator's renormalisation factor to get the instrumental number of source electrons.
     * 
     * @param cal Calibrator
     * @return Instrumental no. source electrons
     * @see ELSFCalibrator#getRenormalisationFactor()
     * @see ELSFCalibrator#getFlux()
     * @see ELSFCalibrator#getCcdGate()
     */
    public static double getInstrumentalSrcElectrons(ELSFCalibrator cal) {
        // Flux times the gate integration time gives mean source electrons. For example, flux 1000
        // e-/s with a 2 s gate gives 2000 e-.
        double calMeanSrcE = cal.getFlux() * cal.getCcdGate().getIntegrationTimeAsSecs();
        double fac = cal.getRenormalisationFactor();
        // Dividing by the renormalisation factor converts to instrumental electrons. A factor of 0
        // gives infinity or NaN; no check is made here.
        double obsInstrSrcE = calMeanSrcE / fac;
        return obsInstrSrcE;
    }


    /**
     * A method to calculate if a calibrator is of a wide window
     * 
     * <p>
     * Order of 2D calibrator array refers to (0th order = Af1, 1st order = Af2) for wide windows, but
     * (0th order = Af2, 1st order = Af1) for narrow windows. It is clearer to abstract this detail away by
     * stating that all calibrators are either of a wide window, where the order is (Af1,Af2), or else of a
     * narrow window, where the order is (Af2,Af1).
     * 
     * @param elsfCal a calibrator
     * @return true = wide window, false = narrow window
     */
    public static boolean getIsWideWindow(ELSFCalibrator elsfCal) {
        // Only a window with winClass > 0 on an AF1 strip counts as narrow, with (Af2,Af1) order.
        // Every other combination, including all non-AF1 strips, is treated as wide.
        boolean isNarrow = elsfCal.getWinClass() > 0 && elsfCal.getCcdStrip().isAf1();
        return !isNarrow;
    }


    /**
     * Generate an {@link ElsfObservationKey}
     * 
     * The key contains a summary of the calibrators attributes.
     * 
     * @param elsfCal An observation
     * @return The {@link ElsfObservationKey}
     */
    public static ElsfObservationKey getElsfObservationKey(ELSFCalibrator elsfCal) {
        ElsfObservationKey obsKey = new ElsfObservationKeyImpl();
        obsKey.setAcRate(elsfCal.getAcRate());
        obsKey.setAlRate(elsfCal.getAlRate());
        obsKey.setWinAcPos(elsfCal.getWinAcPosition());
        obsKey.setDistToLastCi(elsfCal.getDistToLastCi());
        obsKey.setWaveNumber(elsfCal.getWaveNumber());
        // The source-electron field is derived, not copied, so it follows the same
        // flux/renormalisation rule as getInstrumentalSrcElectrons.
        obsKey.setSrcElectrons(CalibratorUtil.getInstrumentalSrcElectrons(elsfCal));
        obsKey.setBackground(elsfCal.getMedBkg());
        obsKey.setSrcAcLoc(elsfCal.getAcLocation());
        return obsKey;
    }


    /**
     * Calculate the number of samples represented by a list of calibrators; also calculate minimum and maximum
     * AF1 times, in OBMT.
     * 
     * <p>
     * Only non-masked samples are counted.
     * 
     * @param calibrators calibrators
     * @return array containing the number of samples represented and the min and max Af1Obmt
     */
    public static long[] getDataInfo(List<ELSFCalibrator> calibrators) {
        // A true mask entry means the sample is used, so counting true entries counts the unmasked
        // samples.
        int numSamples = 0;
        // The min and max start at the opposite extremes. An empty list therefore returns {0,
        // Long.MAX_VALUE, Long.MIN_VALUE}, so callers must check the count before trusting the
        // time range.
        long minAf1Obmt = Long.MAX_VALUE;
        long maxAf1Obmt = Long.MIN_VALUE;
        for (ELSFCalibrator cal : calibrators) {
            for (boolean maskEntry : cal.getSampleMask()) {
                numSamples += maskEntry ? 1 : 0;
            }
            minAf1Obmt = Math.min(minAf1Obmt, cal.getAf1Obmt());
            maxAf1Obmt = Math.max(maxAf1Obmt, cal.getAf1Obmt());
        }
        return new long[] {numSamples,
                           minAf1Obmt,
                           maxAf1Obmt};
    }


    /**
     * Validate a calibrator
     * 
     * <p>
     * A calibrator is valid only if all of the following are met:
     * <ol>
     * <li>It is non-null.</li>
     * <li>All samples and sampleErrors are non-NaN and non-infinite.</li>
     * <li>No non-masked sample value is greater than one.</li>
     * <li>The wave number is finite.</li>
     * <li>The AC activity rate is finite.</li>
     * <li>There is at least one non-masked datapoint.</li>
     * </ol>
     * 
     * @param elsfCal calibrator to validate
     * @return <code>true</code> for valid calibrator, <code>false</code> otherwise
     */
    public static boolean validateCalibrator(ELSFCalibrator elsfCal) {
        if (elsfCal == null) {
            LOGGER.debug("Calibrator object is null.");
            return false;
        }
        // Assumes the sampleErrors and mask arrays are at least as long as samples. The mask is
        // indexed by the same i.
        for (int i = 0; i < elsfCal.getSamples().length; i++) {
            if (Double.isNaN(elsfCal.getSamples()[i])
                    || Double.isNaN(elsfCal.getSampleErrors()[i])) {
                LOGGER.debug("Found NaN in calibrator sample or error.");
                return false;
            } else if (Double.isInfinite(elsfCal.getSamples()[i])
                    || Double.isInfinite(elsfCal.getSampleErrors()[i])) {
                LOGGER.debug("Found Infinity in calibrator sample or error.");
                return false;
            } else if (elsfCal.getSampleMask()[i]
                    && elsfCal.getSamples()[i] > 1) {
                LOGGER.debug("Found unmasked sample with value greater than one.");
                return false;
            }
        }
        if (!Double.isFinite(elsfCal.getWaveNumber())) {
            LOGGER.debug("Found non-finite calibrator wave number.");
            return false;
        }
        if (!Double.isFinite(elsfCal.getAcRate())) {
            LOGGER.debug("Found non-finite calibrator AC rate.");
            return false;
        }
        // This check runs last, so a calibrator with no unmasked samples still fails on NaN or
        // infinity first. The log message reports the earliest failing rule.
        boolean someUnmaskedSamples = false;
        for (boolean maskElement : elsfCal.getSampleMask()) {
            if (maskElement) {
                someUnmaskedSamples = true;
                break;
            }
        }
        if (!someUnmaskedSamples) {
            LOGGER.debug("All calibrator samples are masked.");
            return false;
        }
        return true;
    }

}
