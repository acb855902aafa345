package gaia.cu5.caltools.elsf.util;

import gaia.cu1.mdb.cu3.idt.raw.dm.AstroObservation;
import gaia.cu1.tools.dmutils.DmUtilsFactory;
import gaia.cu1.tools.dmutils.raw.AstroObservationDmUtils;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.satellite.definitions.CCD_GATE;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu1.tools.satellite.definitions.FOV;
import gaia.cu1.tools.satellite.telemetry.TransitIdParser;
import gaia.cu5.caltools.elsf.dm.CalibrationUnit;
import gaia.cu5.caltools.util.SwsUtil;
import gaia.cu5.caltools.util.observation.AstroObservationUtils;
import gaia.cu5.caltools.util.observation.BasicObservationUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

/**
 * Utility methods to fetch Observation attributes not available in the Dm object.
 *
 */
public final class ObsUtil {

    /**
     * Instance of {@link AstroObservationDmUtils}.
     */
    private static final AstroObservationDmUtils DMUTILS = DmUtilsFactory.getInstance()
        .getAstroObservationDmUtils();

    /**
     * Private constructor for utility class, not to be instantiated.
     */
    private ObsUtil() {
        // Private constructor
    }

    /**
     * Returns the index in the arrays returned by {@link AstroObservation} methods. This corresponds to the gate number
     * when dealing with the gate arrays. AF ccdStrips are indexed from their strip number minus 3, SM strips are
     * indexed with 0.
     * 
     * @param ccdStrip
     *            {@link CCD_STRIP} of interest.
     * @return the index in the arrays returned by {@link AstroObservation} methods.
     */
    public static int getStripIndex(final CCD_STRIP ccdStrip) {

        // Any non-AF strip, SM included, maps to index 0; AF strips are shifted so that AF1 (strip
        // number 3) lands on index 0 alongside SM.
        int ccdStripIdx = 0;

        if (ccdStrip.isAf()) {
            // Worked example: a strip numbered 5 gives index 2 in the gate arrays.
            ccdStripIdx = ccdStrip.getCcdStripNumber() - 3;
        }

        return ccdStripIdx;
    }

    /**
     * Method to check whether an {@link AstroObservation} represents a wide window measurement for a certain
     * {@link CCD_STRIP}.
     * 
     * @param ao
     *            {@link AstroObservation}.
     * @param ccdStrip
     *            {@link CCD_STRIP}.
     * @return true if a wide window is measured for the given device.
     */
    public static boolean checkIfWideWindow(final AstroObservation ao, final CCD_STRIP ccdStrip) {
        // The index passed here comes from getStripIndex, so it shares the offset of 3 used for
        // the gate arrays.
        return DMUTILS.isWideWindow(ao, getStripIndex(ccdStrip));
    }

    /**
     * Fetch the samples measured for a certain {@link CCD_STRIP} observed in a {@link AstroObservation}.
     * 
     * @param ao
     *            {@link AstroObservation} from which the samples are to be fetched.
     * @param ccdStrip
     *            {@link CCD_STRIP} to fetch.
     * @return an array of ints containing the samples collected for <code>ccdStrip</code> in <code>ao</code>.
     * @throws GaiaException
     *             if the number of samples cannot be determined.
     */
    public static int[] getStripSamples(final AstroObservation ao, final CCD_STRIP ccdStrip) throws GaiaException {

        int[] samples = null;

        if(ccdStrip.isSm()) {
            samples = ao.getSmSamples();
        } else {
            // This offset is 4, not 3 as in getStripIndex, so it counts the AF strips that come
            // before this one in the AF samples array. Example: strip number 6 gives 2 preceding
            // strips, indices 0 and 1.
            final byte afStripIndex = (byte) (ccdStrip.getCcdStripNumber() - 4);

            int firstSample = 0;

            // The AF samples of all strips are stored back to back, so this strip's start is the
            // sum of the sample counts of every earlier AF strip.
            for(byte alCcd = 0; alCcd < afStripIndex; alCcd++) {
                final CCD_STRIP currentStrip = CCD_STRIP.getAfStrip(alCcd);
                firstSample += SwsUtil.getNumSamples(ao, currentStrip);
            }

            final int totalSamples = SwsUtil.getNumSamples(ao, ccdStrip);
            samples = new int[totalSamples];

            final int[] afSamples = ao.getAfSamples();
            // If the summed counts are larger than the AF samples array, arraycopy throws
            // IndexOutOfBoundsException.
            System.arraycopy(afSamples, firstSample, samples, 0, totalSamples);
        }
        return samples;
    }

    /**
     * Fetch the list of {@link CCD_STRIP}s for the devices that were involved in an observation (i.e. pattern: ccd
     * row).
     * 
     * @param ao
     *            {@link AstroObservation} which is studied.
     * @return list of {@link CCD_STRIP} that were involved in the observation.
     */
    public static List<CCD_STRIP> getObservedCcdStrips(final AstroObservation ao) {
        final List<CCD_STRIP> strips = new ArrayList<>();

        final CCD_ROW ccdRow = CCD_ROW.getCcdRow(ao.getCcdRow());
        final FOV fov = TransitIdParser.getFovEnum(ao.getTransitId());

        // The SM strip always comes first, followed by the row's AF strips in the order the row
        // returns them.
        strips.add(CCD_ROW.getSmStrip(fov));
        strips.addAll(Arrays.asList(ccdRow.getAfStrips()));

        return strips;
    }

    /**
     * Returns a calibration unit for an observation and CCD_STRIP.
     * 
     * @param ao
     *            {@link AstroObservation}.
     * @param ccdStrip
     *            {@link CCD_STRIP} of interest.
     * @return calibration unit for an observation and CCD_STRIP.
     */
    public static CalibrationUnit getCalUnit(final AstroObservation ao, final CCD_STRIP ccdStrip) {

        final long transitId = ao.getTransitId();
        // The row is taken from the transit id here, whereas getObservedCcdStrips takes it from
        // ao.getCcdRow().
        return new CalibrationUnit(TransitIdParser.getFovEnum(transitId), TransitIdParser.getCcdRowEnum(transitId), ccdStrip,
            AstroObservationUtils.getCcdGate(ao, ccdStrip), ELSFUtil.convertSp1ClassToWinClass(ao.getGClass(),
                ccdStrip));
    }

    /**
     * Check if an observation can be considered healthy, i.e. if at least one of its observed windows is healthy
     * according to {@link #windowIsHealthy(AstroObservation, CCD_STRIP)}.
     * 
     * @param ao
     *            {@link AstroObservation}.
     * @return true if <code>ao</code> can be considered healthy.
     */
    public static boolean observationIsHealthy(final AstroObservation ao) {

        // An empty strip list leaves the loop without a pass, so the observation counts as
        // unhealthy.
        final List<CCD_STRIP> observedCcdStrips = ObsUtil.getObservedCcdStrips(ao);

        for(final CCD_STRIP ccdStrip : observedCcdStrips) {
            if(windowIsHealthy(ao, ccdStrip)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Checks if a certain window in an observation is healthy:
     * <ul>
     * <li>the window is not missing and is regular</li>
     * <li>Device gate is nominal</li>
     * </ul>
     * For AF, multiple gates, gate releases, charge injection inside the window and complex charge injection are
     * also checked.
     * 
     * @param ao
     *            Astrophysical observtion to be checked.
     * @param ccdStrip
     *            {@link CCD_STRIP} of the window to be checked.
     * @return true if the chosen window of <code>ao</code> can be considered healthy.
     */
    public static boolean windowIsHealthy(final AstroObservation ao, final CCD_STRIP ccdStrip) {

        // Every check runs even after a failure; the result is false as soon as any single check
        // fails.
        boolean healthy = true;

        if(AstroObservationUtils.isMissingWindow(ao, ccdStrip)) {
            healthy = false;
        }

        if(!BasicObservationUtils.hasRegularWindow(ao, ccdStrip)) {
            healthy = false;
        }

        // check gate. a wrong gate configuration indicates an anomaly
        final byte winClass = ELSFUtil.convertSp1ClassToWinClass(ao.getGClass(), ccdStrip);
        // When the nominal gate set cannot be determined, the window is treated as unhealthy
        // instead of the exception being passed up.
        try {
            final Set<CCD_GATE> nominalGates = AstroObservationUtils.getHardcodedNominalGates(ccdStrip, winClass);
            if(AstroObservationUtils.hasNonNominalGates(ao, ccdStrip, nominalGates)) {
                healthy = false;
            }
        } catch(final GaiaException e) {
            healthy = false;
        }
        // These four checks apply to AF strips only; SM windows pass or fail on the checks above
        // alone.
        if(ccdStrip.isAf()) {
            if(AstroObservationUtils.hasAfMultipleGate(ao, ccdStrip)) {
                healthy = false;
            }
            if(AstroObservationUtils.hasAfGateRelease(ao, ccdStrip)) {
                healthy = false;
            }
            if(AstroObservationUtils.hasCiInsideWindow(ao, ccdStrip)) {
                healthy = false;
            }
            if(AstroObservationUtils.hasAfComplexCi(ao, ccdStrip)) {
                healthy = false;
            }
        }

        return healthy;
    }
}
