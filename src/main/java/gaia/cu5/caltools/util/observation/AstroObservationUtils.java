package gaia.cu5.caltools.util.observation;

import gaia.cu1.mdb.cu3.idt.raw.dm.AstroObservation;
import gaia.cu1.mdb.cu3.idt.raw.dm.GateInfoAstro;
import gaia.cu1.tools.dmutils.DmUtilsFactory;
import gaia.cu1.tools.dmutils.raw.AstroObservationDmUtils;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.satellite.definitions.CCD_GATE;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu1.tools.satellite.sws.SwsInfo;
import gaia.cu1.tools.satellite.telemetry.SpObjectType;
import gaia.cu1.tools.satellite.telemetry.TransitIdParser;
import gaia.cu5.caltools.elsf.util.ELSFUtil;
import gaia.cu5.caltools.elsf.util.ObsUtil;
import gaia.cu5.caltools.infra.exception.CalibrationToolsInvalidDataException;
import gaia.cu5.caltools.util.cdb.NominalGateKey;
import gaia.cu5.caltools.util.cdb.RangedExtendedCdbDataManager;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class with method useful to the observation study.
 *
 */
public class AstroObservationUtils {

    protected static final Logger LOGGER = LoggerFactory.getLogger(AstroObservationUtils.class);
    private static final String INCORRECT_STRIP = "Incorrect strip ";
    private static final String FOR_ASTRO_OBSERVATIONS = " for AstroObservations ";
    /** DmUtils parser */
    private static final AstroObservationDmUtils DM_PARSER = DmUtilsFactory.getInstance().getAstroObservationDmUtils();

    /** Nominal gates for SM */
    private static final Set<CCD_GATE> NOMINALSMGATES = EnumSet.noneOf(CCD_GATE.class);
    static {
        // EnumSet is mutable, and getHardcodedNominalGates returns these sets as they are, so
        // every caller shares this instance and must not modify it.
        NOMINALSMGATES.add(CCD_GATE.GATE12);
    }

    /** Nominal gates for AF with winClass 0 */
    private static final Set<CCD_GATE> NOMINALAFWINCLASS0GATES = EnumSet.noneOf(CCD_GATE.class);
    static {
        // Filled once when the class loads. For AF windows of class 0, the nominal gates are
        // NOGATE and GATE4 plus GATE7 to GATE12.
        NOMINALAFWINCLASS0GATES.add(CCD_GATE.NOGATE);
        NOMINALAFWINCLASS0GATES.add(CCD_GATE.GATE4);
        NOMINALAFWINCLASS0GATES.add(CCD_GATE.GATE7);
        NOMINALAFWINCLASS0GATES.add(CCD_GATE.GATE8);
        NOMINALAFWINCLASS0GATES.add(CCD_GATE.GATE9);
        NOMINALAFWINCLASS0GATES.add(CCD_GATE.GATE10);
        NOMINALAFWINCLASS0GATES.add(CCD_GATE.GATE11);
        NOMINALAFWINCLASS0GATES.add(CCD_GATE.GATE12);
    }

    /** Nominal gates for AF with any winClass other than 0 */
    private static final Set<CCD_GATE> NOMINALAFWINCLASS12GATES = EnumSet.noneOf(CCD_GATE.class);
    static {
        // Any AF window class other than 0 accepts only NOGATE as nominal.
        NOMINALAFWINCLASS12GATES.add(CCD_GATE.NOGATE);
    }

    /**
     * Gets the AF centering for the strip.
     *
     * @param ao
     * @param ccdStrip
     * @return AF centering
     */
    public static int getAfCentering(final AstroObservation ao, final CCD_STRIP ccdStrip) {
        return AstroObservationUtils.DM_PARSER.getAfCentering(ao, ccdStrip.getAfIndex());
    }

    /**
     * Gets the gate in use for the elementary for this strip. Currently there is no support for complex gates for SM.
     *
     * @param ao
     * @param ccdStrip
     * @return CCD_GATE
     */
    public static CCD_GATE getCcdGate(final AstroObservation ao, final CCD_STRIP ccdStrip) {
        // Only AF and SM strips have a gate here. AF reports the gate of the central sample and SM
        // a single permanent gate, so complex SM gating is not represented.
        if (ccdStrip.isAf()) {
            return CCD_GATE.getCcdGate(AstroObservationUtils.DM_PARSER.getAfCentralSampleGateNumber(ao, ccdStrip.getAfIndex()));
        } else if (ccdStrip.isSm()) {
            return CCD_GATE.getCcdGate(AstroObservationUtils.DM_PARSER.getSmPermanentGate(ao));
        } else {
            throw new CalibrationToolsInvalidDataException("Strip not supported! " + ccdStrip);
        }
    }

    /**
     *
     * Computes the distance to the last CI [samples].
     *
     * @param ao
     * @param ccdStrip
     * @return distance [samples]
     */
    public static short getDistToLastCi(final AstroObservation ao, final CCD_STRIP ccdStrip) {
        // This check runs first because the per-strip array is indexed by the combined SM/AF
        // index, which other strips do not have.
        if (!ccdStrip.isSmOrAf()) {
            throw new CalibrationToolsInvalidDataException(AstroObservationUtils.INCORRECT_STRIP + ccdStrip + AstroObservationUtils.FOR_ASTRO_OBSERVATIONS);
        }

        return ao.getDistToLastCi()[ccdStrip.getSmAfIndex()];
    }

    /**
     * Computes the distance to the last CI [samples] and transform the value to values within [0, injection period[.
     *
     * @param obs
     * @param ccdStrip
     * @param injPeriod
     * @return w.r.t. CI distance [samples]
     */
    public static int getSimpleDistToLastCi(final AstroObservation obs, final CCD_STRIP ccdStrip, final int injPeriod) {
        int distToLastCI = getDistToLastCi(obs, ccdStrip);
        // -32768 marks an invalid distance
        if (distToLastCI == -32768) {
            return -32768;
        }

        // A negative distance is shifted by exactly one period; for example, -300 with injPeriod
        // 1000 gives 700. Non-negative values pass through unchanged.
        if (distToLastCI < 0) {
            distToLastCI = distToLastCI + injPeriod;
        }

        return distToLastCI;
    }

    /**
     * Provides a usual method to get utils parser
     *
     * @return ObservationDmUtils
     */
    public static AstroObservationDmUtils getGTDmUtils() {
        return AstroObservationUtils.DM_PARSER;
    }

    /**
     * Get samples for this {@link AstroObservation} object for this CCD strip. AF9 has a special treatment for ROW4, where the
     * WFS samples are read from AF index 8.
     *
     * @param ao
     * @param ccdStrip
     * @return samples
     */
    public static int[] getSamples(final AstroObservation ao, final CCD_STRIP ccdStrip) {
        int[] samples;
        if (ccdStrip.isAf()) {
            // In row 4 the AF9_WFS samples come from AF index 8 rather than from the strip's own
            // AF index. Every other AF strip and row uses getAfIndex().
            if ((TransitIdParser.getCcdRowEnum(ao.getTransitId()) == CCD_ROW.ROW4) && (ccdStrip == CCD_STRIP.AF9_WFS)) {
                samples = AstroObservationUtils.DM_PARSER.getAfSamples(ao, 8);
            } else {
                samples = AstroObservationUtils.DM_PARSER.getAfSamples(ao, ccdStrip.getAfIndex());
            }
        } else if (ccdStrip.isSm()) {
            samples = ao.getSmSamples();
        } else {
            throw new CalibrationToolsInvalidDataException(AstroObservationUtils.INCORRECT_STRIP + ccdStrip + AstroObservationUtils.FOR_ASTRO_OBSERVATIONS);
        }
        return samples;
    }

    /**
     * Gets sws info for this astro observation and for this strip.
     *
     * @param ao
     * @param ccdStrip
     * @return sws info
     */
    public static SwsInfo getSwsInfo(final AstroObservation ao, final CCD_STRIP ccdStrip) {
        return AstroObservationUtils.DM_PARSER.getSwsInfo(ao, ccdStrip.getSmAfIndex());
    }

    /**
     * Gets if the window associated to this {@link AstroObservation} has or not a CI in software windowing.
     *
     * @param ao
     * @param ccdStrip
     * @return true means the window has at least one SW CI
     */
    public static boolean hasCiInsideWindow(final AstroObservation ao, final CCD_STRIP ccdStrip) {
        // Only AF strips are accepted, although the lookup below uses the SM/AF index.
        if (!ccdStrip.isAf()) {
            throw new CalibrationToolsInvalidDataException(AstroObservationUtils.INCORRECT_STRIP + ccdStrip + AstroObservationUtils.FOR_ASTRO_OBSERVATIONS);
        }

        return AstroObservationUtils.DM_PARSER.hasCiInsideWindow(ao, ccdStrip.getSmAfIndex());
    }

    /**
     * Indicates whether an astro observation has a complex CI or not. Only supported for AF.
     *
     * @param ao
     * @param ccdStrip
     * @return true if the window has a complex CI
     *
     *         CalibrationToolsInvalidDataException if called with a non-AF strip!
     */
    public static boolean hasAfComplexCi(final AstroObservation ao, final CCD_STRIP ccdStrip) {
        // The AF-only guards in these has* methods run before any parser lookup, so a non-AF strip
        // always fails with CalibrationToolsInvalidDataException.
        if (!ccdStrip.isAf()) {
            throw new CalibrationToolsInvalidDataException(AstroObservationUtils.INCORRECT_STRIP + ccdStrip + AstroObservationUtils.FOR_ASTRO_OBSERVATIONS);
        }

        return AstroObservationUtils.DM_PARSER.hasAfComplexCi(ao, ccdStrip.getAfIndex());
    }

    /**
     * Indicates whether an astro observation has a gate release or not. Only supported for AF.
     *
     * @param ao
     * @param ccdStrip
     * @return true if the window has a gate release
     *
     *         CalibrationToolsInvalidDataException if called with a non-AF strip!
     */
    public static boolean hasAfGateRelease(final AstroObservation ao, final CCD_STRIP ccdStrip) {
        if (!ccdStrip.isAf()) {
            throw new CalibrationToolsInvalidDataException(AstroObservationUtils.INCORRECT_STRIP + ccdStrip + AstroObservationUtils.FOR_ASTRO_OBSERVATIONS);
        }

        return AstroObservationUtils.DM_PARSER.hasAfGateRelease(ao, ccdStrip.getAfIndex());
    }

    /**
     * Indicates whether an astro observation has a multiple gate or not. Only supported for AF.
     *
     * @param ao
     * @param ccdStrip
     * @return true if the window has multiple gates
     *
     *         CalibrationToolsInvalidDataException if called with a non-AF strip!
     */
    public static boolean hasAfMultipleGate(final AstroObservation ao, final CCD_STRIP ccdStrip) {
        if (!ccdStrip.isAf()) {
            throw new CalibrationToolsInvalidDataException(AstroObservationUtils.INCORRECT_STRIP + ccdStrip + AstroObservationUtils.FOR_ASTRO_OBSERVATIONS);
        }

        return AstroObservationUtils.DM_PARSER.hasAfMultipleGate(ao, ccdStrip.getAfIndex());
    }

    /**
     * Gets whether the window contains any missing samples
     *
     * @param ao
     * @param ccdStrip
     * @return true if any of the samples is marked as missing
     */
    public static boolean hasMissingSamples(final AstroObservation ao, final CCD_STRIP ccdStrip) {
        return AstroObservationUtils.DM_PARSER.hasMissingSamples(ao, ccdStrip.getSmAfIndex());
    }

    /**
     * Gets whether the AF was affected by AOCS update
     *
     * @param ao
     * @param ccdStrip
     * @return boolean
     */
    public static boolean isAfAocsUpdateAffected(final AstroObservation ao, final CCD_STRIP ccdStrip) {
        if (!ccdStrip.isAf()) {
            throw new CalibrationToolsInvalidDataException(AstroObservationUtils.INCORRECT_STRIP + ccdStrip + AstroObservationUtils.FOR_ASTRO_OBSERVATIONS);
        }
        return AstroObservationUtils.DM_PARSER.hasAfAocsUpdate(ao, ccdStrip.getAfIndex());
    }

    /**
     * Returns true if this is a Calibration Faint Star {@link AstroObservation} object.
     *
     * @param ao
     * @return true if this is a Calibration Faint Star {@link AstroObservation} object, false otherwise.
     */
    public static boolean isCalibrationFaintStar(final AstroObservation ao) {
        return ao.getObjectType() == SpObjectType.CFS.getCode();
    }

    /**
     * Checks whether the @AstroObservation is gated for these samples or not
     *
     * @param ao
     * @param ccdStrip
     * @return true if gated, false otherwise
     */
    public static boolean isGated(final AstroObservation ao, final CCD_STRIP ccdStrip) {
        // The non-short-circuit | evaluates all three checks. The first two throw for non-AF
        // strips, so this method only works for AF strips, even though getCcdGate also handles SM.
        return AstroObservationUtils.hasAfMultipleGate(ao, ccdStrip) | AstroObservationUtils.hasAfGateRelease(ao, ccdStrip) | AstroObservationUtils.getCcdGate(ao, ccdStrip) != CCD_GATE.NOGATE;

    }

    /**
     * Returns true if the window is missing
     *
     * @param ao
     * @param ccdStrip
     *
     * @return true if missing
     */
    public static boolean isMissingWindow(final AstroObservation ao, final CCD_STRIP ccdStrip) {
        return AstroObservationUtils.DM_PARSER.isMissingWindow(ao, ccdStrip.getSmAfIndex());
    }

    /**
     * Returns true if this is a Variability observation {@link AstroObservation} object.
     *
     * @param ao
     * @return true if this is a Variability observation {@link AstroObservation} object, false otherwise.
     */
    public static boolean isVo(final AstroObservation ao) {
        return ao.getObjectType() == SpObjectType.VS.getCode();

    }

    /**
     * Returns true if the astro observation is wide.
     *
     * @param ao
     * @param ccdStrip
     * @return true if it is a wide window
     */
    public static boolean isWideWindow(final AstroObservation ao, final CCD_STRIP ccdStrip) {
        return AstroObservationUtils.DM_PARSER.isWideWindow(ao, ccdStrip.getSmAfIndex());
    }

    /**
     * Computes whether the window is at CCD edge considering the SWS.
     *
     * @param ao
     * @param ccdStrip
     * @return true or false
     */
    public static boolean isWindowAtCcdEdge(final AstroObservation ao, final CCD_STRIP ccdStrip) {
        // SwsInfo is looked up here; use the overload when the caller already holds it.
        return isWindowAtCcdEdge(ao, ccdStrip, getSwsInfo(ao, ccdStrip));
    }

    /**
     * Computes whether the window is at CCD edge considering the SWS.
     *
     * @param ao
     * @param ccdStrip
     * @param swsInfo
     * @return true or false
     */
    public static boolean isWindowAtCcdEdge(final AstroObservation ao, final CCD_STRIP ccdStrip, final SwsInfo swsInfo) {
        // Index 0 is tested against the lower limit 14 and index 1 against the upper limit 1979.
        // Reaching either limit counts as being at the CCD edge.
        final short[] acCoords = BasicObservationUtils.getWindowAcCoords(ao, ccdStrip, swsInfo);
        if (hasAocsUpdate(ao, ccdStrip)) {
            final byte[] aocsUpdateMask = getAocsUpdateMask(ao, ccdStrip);
            // Each AOCS mask entry shifts both window ends, and any shift that pushes either end
            // past a limit returns true. For example, coords [16, 27] with entry -3 give 13, which
            // is below 14.
            for (final byte element : aocsUpdateMask) {
                if ((acCoords[0] + element < 14) || (acCoords[1] + element > 1979)) {
                    return true;
                }
            }
        }
        // The unshifted position is tested last, so without an AOCS update this is the only test
        // applied.
        return acCoords[0] < 14 || acCoords[1] > 1979;
    }

    /**
     * Returns if this {@link AstroObservation} has an AOCS update or not.
     *
     * @param ao
     * @param ccdStrip
     * @return <b>true</b> if there is an AOCS Update, <b>false</b> otherwise.
     */
    public static boolean hasAocsUpdate(final AstroObservation ao, final CCD_STRIP ccdStrip) {
        return AstroObservationUtils.DM_PARSER.hasAocsUpdate(ao, ccdStrip.getSmAfIndex());
    }

    /**
     * @param ao
     * @param ccdStrip
     * @return Returns the AC window coordinate. Throws CalibrationToolsInvalidDataException if the CCD_STRIP is not SM or AF
     */
    public static short getAcWinCoordAstrium(final AstroObservation ao, final CCD_STRIP ccdStrip) {
        if (!ccdStrip.isSmOrAf()) {
            throw new CalibrationToolsInvalidDataException(AstroObservationUtils.INCORRECT_STRIP + ccdStrip + AstroObservationUtils.FOR_ASTRO_OBSERVATIONS);
        }
        // The coded offset is a byte relative to the AF1 AC coordinate taken from the transit id.
        // The decoding shift depends on the strip and on whether gClass is below 2.
        final byte codedAcWinCoordOffset = ao.getAcWinCoord()[ccdStrip.getSmAfIndex()];
        final short af1Ac = TransitIdParser.getAf1AcCoord(ao.getTransitId());
        // Every branch below overwrites this initial value.
        short decodedAcWinCoordOffset = -32768;
        if (ccdStrip.isSm()) {
            if (ao.getGClass() < 2) {
                decodedAcWinCoordOffset = (short) (codedAcWinCoordOffset + 5);
            } else {
                decodedAcWinCoordOffset = (short) (codedAcWinCoordOffset + 3);
            }
        } else if (ccdStrip.isAf1()) {
            if (ao.getGClass() < 2) {
                decodedAcWinCoordOffset = (short) (codedAcWinCoordOffset + 5);
            } else {
                decodedAcWinCoordOffset = (short) (codedAcWinCoordOffset - 5);
            }
        } else if (ao.getGClass() < 2) {
            decodedAcWinCoordOffset = (short) (codedAcWinCoordOffset + 6);
        } else {
            decodedAcWinCoordOffset = (short) (codedAcWinCoordOffset - 5);
        }

        // The sum is cast to short. For example, SM with gClass 0 and coded offset -2 gives offset
        // 3, and with an AF1 AC coordinate of 500 the result is 503.
        final short windowAcCoord = (short) (decodedAcWinCoordOffset + af1Ac);
        return windowAcCoord;

    }

    /**
     * Returns the AC coordinate of the first line of this astro-observation
     *
     * @param ao
     * @param ccdStrip
     * @return first AC line coordinate
     */
    public static short getAcWinCoord(final AstroObservation ao, final CCD_STRIP ccdStrip) {
        // Unlike getAcWinCoordAstrium, this delegates fully to the parser and makes no strip check
        // of its own.
        return AstroObservationUtils.DM_PARSER.getAcWinCoord(ao, ccdStrip.getSmAfIndex());
    }

    /**
     * Check if window shape is regular or irregular
     *
     * @param ao
     *
     * @return true if irregular
     */
    public static boolean hasIrregularShape(final AstroObservation ao) {
        return AstroObservationUtils.DM_PARSER.hasIrregularShape(ao);
    }

    /**
     * Indexed by ObsUtil.getStripIndex, not by the SM/AF index that the other per-strip lookups in
     * this class use.
     */
    public static byte[] getAocsUpdateMask(final AstroObservation ao, final CCD_STRIP ccdStrip) {
        return AstroObservationUtils.DM_PARSER.getAocsUpdateMask(ao, ObsUtil.getStripIndex(ccdStrip));
    }

    /**
     * Hard-coded nominal gates for AF and SM. SM nominal gate is GATE12 while the nominal gates for AF depend on the window class.
     *
     * @param ccdStrip
     * @param winClass
     *            the window class
     * @return the nominal gates to be excluded from complex gating
     * @throws GaiaException
     */
    @SuppressWarnings("all")
    public static Set<CCD_GATE> getHardcodedNominalGates(final CCD_STRIP ccdStrip, final byte winClass) throws GaiaException {

        // Throws the checked GaiaException, unlike the strip checks elsewhere in this class.
        if (!ccdStrip.isSmOrAf()) {
            throw new GaiaException("Method not supported for " + ccdStrip);
        }

        if (ccdStrip.isSm()) {
            return AstroObservationUtils.NOMINALSMGATES;

        } else {
            // Any winClass other than 0, including negative values, gets the AF set that holds
            // only NOGATE.
            return (winClass == 0 ? AstroObservationUtils.NOMINALAFWINCLASS0GATES : AstroObservationUtils.NOMINALAFWINCLASS12GATES);
        }
    }

    /**
     * Check if the gates used in the AstroObservation for a certain strip are nominal given the set of provided CDB gates
     *
     * @param ao
     *            the AstroObservation for which the gates are checked
     * @param ccdStrip
     *            the strip for which the gates are checked
     * @param nominalGates
     *            the provided set of gates considered nominal
     * @return {@code true} if the AF window has a non-nominal gate or the central gate is not among the nominal gates
     */
    public static boolean hasNonNominalGates(final AstroObservation ao, final CCD_STRIP ccdStrip, final Set<CCD_GATE> nominalGates) {
        // Any strip that is not SM takes the AF path; no other strip type is rejected here.
        CCD_GATE centralGate = null;
        boolean gateInfoRequired = false;

        if (ccdStrip.isSm()) {
            centralGate = CCD_GATE.getCcdGate(AstroObservationUtils.DM_PARSER.getSmPermanentGate(ao));
        } else {
            final int afIndex = ccdStrip.getAfIndex();
            centralGate = CCD_GATE.getCcdGate(AstroObservationUtils.DM_PARSER.getAfCentralSampleGateNumber(ao, afIndex));
            // SM never sets this flag, so for SM the result depends only on the permanent gate.
            gateInfoRequired = AstroObservationUtils.DM_PARSER.hasAfNonNominalGate(ao, afIndex);
        }

        // A flagged non-nominal AF gate makes the result true whatever the central gate is.
        return gateInfoRequired || !nominalGates.contains(centralGate);
    }

    /**
     * Check if the gates used in the AstroObservation for a certain strip are nominal given the provided external cdb
     *
     * @param ao
     *            the AstroObservation for which the gates are checked
     * @param ccdStrip
     *            the strip for which the gates are checked
     * @param extCdb
     *            the provided cdb providing the set of gates considered nominal during the window transit
     * @return {@code true} if the AF window has a non-nominal gate or the central gate is not among the nominal gates
     * @throws GaiaException
     */
    public static boolean hasNonNominalGates(final AstroObservation ao, final CCD_STRIP ccdStrip, final RangedExtendedCdbDataManager extCdb) throws GaiaException {

        final long transitId = ao.getTransitId();

        // The nominal gate set is looked up by row, strip, FoV and window class, and taken as
        // valid at the AF1 OBMT of this transit.
        final NominalGateKey gateKey = new NominalGateKey();
        gateKey.setCcdRow(TransitIdParser.getCcdRowEnum(transitId));
        gateKey.setCcdStrip(ccdStrip);
        gateKey.setFoV(TransitIdParser.getFovEnum(transitId));
        // The window class is derived from gClass for this strip, not read directly from the
        // observation.
        gateKey.setWinClass(ELSFUtil.convertSp1ClassToWinClass(ao.getGClass(), ccdStrip));

        final Set<CCD_GATE> nominalGates = extCdb.getNominalGates(gateKey, TransitIdParser.getAf1Obmt(ao));

        return AstroObservationUtils.hasNonNominalGates(ao, ccdStrip, nominalGates);
    }

    /**
     * The {@link CCD_GATE}s array for each line in the telemetry
     *
     * @param ao
     * @param ccdStrip
     * @param swsInfo
     * @param gateInfo
     * @return an array of CCD_GATE per line of the window
     * @throws GaiaException
     */
    public static CCD_GATE[] getGates(final AstroObservation ao, final CCD_STRIP ccdStrip, final SwsInfo swsInfo, final GateInfoAstro gateInfo) throws GaiaException {

        CCD_GATE centralGate = null;
        boolean hasAfNonNominalGate = false;

        // The central gate and flag are derived the same way as in hasNonNominalGates. The line
        // count comes from the SWS AL sample count.
        if (ccdStrip.isSm()) {
            centralGate = CCD_GATE.getCcdGate(AstroObservationUtils.DM_PARSER.getSmPermanentGate(ao));
        } else {
            final int afIndex = ccdStrip.getAfIndex();
            centralGate = CCD_GATE.getCcdGate(AstroObservationUtils.DM_PARSER.getAfCentralSampleGateNumber(ao, afIndex));
            hasAfNonNominalGate = AstroObservationUtils.DM_PARSER.hasAfNonNominalGate(ao, afIndex);
        }

        return getGates(ccdStrip, centralGate, hasAfNonNominalGate, swsInfo.getAlSamples(), gateInfo, ao.getTransitId());
    }

    /**
     * The {@link CCD_GATE}s array for each line in the telemetry
     *
     * @param gateInfo
     * @param strip
     * @return CCD_GATE
     */
    public static CCD_GATE[] extractCcdGates(final GateInfoAstro gateInfo, final CCD_STRIP strip) throws GaiaException {

        byte[] gateArr = null;

        // Only AF strips are mapped; AF9_WFS reads the AF9 gate array.
        switch (strip) {
        case AF1:
            gateArr = gateInfo.getAf1Gate();
            break;
        case AF2:
            gateArr = gateInfo.getAf2Gate();
            break;
        case AF3:
            gateArr = gateInfo.getAf3Gate();
            break;
        case AF4:
            gateArr = gateInfo.getAf4Gate();
            break;
        case AF5:
            gateArr = gateInfo.getAf5Gate();
            break;
        case AF6:
            gateArr = gateInfo.getAf6Gate();
            break;
        case AF7:
            gateArr = gateInfo.getAf7Gate();
            break;
        case AF8:
            gateArr = gateInfo.getAf8Gate();
            break;
        case AF9_WFS:
            gateArr = gateInfo.getAf9Gate();
            break;
        default:
            break;
        }

        // each byte holds the gates of two lines, one per nibble
        final int numLines = gateArr.length * 2;
        // The length is always twice the byte count, so it is always even.
        final CCD_GATE[] gates = new CCD_GATE[numLines];

        for (int lineIdx = 0; lineIdx < numLines; lineIdx++) {
            // Even lines take the high nibble and odd lines the low one. The 0xF mask removes the
            // sign extension of a negative byte; for example, (byte)0xA3 gives 10 for the even
            // line and 3 for the odd line.
            final byte twoSampleByte = gateArr[lineIdx / 2];
            byte gate = (byte)-128;
            if (lineIdx % 2 == 0) {
                gate = (byte)((twoSampleByte >> 4) & 0xF);
            } else {
                gate = (byte)(twoSampleByte & 0xF);
            }
            gates[lineIdx] = CCD_GATE.getCcdGate(gate);
        }

        return gates;
    }

    protected static CCD_GATE[] getGates(final CCD_STRIP ccdStrip, final CCD_GATE centralGate, final boolean hasAfNonNominalGate, final int alSize, final GateInfoAstro gateInfo, final long transitId)
            throws GaiaException {

        // Allocated at alSize, but replaced by the extracted array on the gateInfo path, which is
        // why that path checks the length again.
        CCD_GATE[] gates = new CCD_GATE[alSize];

        // if the window has been gated (in any part) and gateInfo is not null then use that
        if (hasAfNonNominalGate) {

            // Missing gateInfo is tolerated: a warning is logged and every line gets the central
            // gate, as for a nominal window.
            if (gateInfo == null) {
                LOGGER.warn("AstroObservation/Elementary with transitId " + transitId + " has a complex gate but null gateInfo supplied, " + "treating as nominal window");
                Arrays.fill(gates, centralGate);
            } else {
                gates = extractCcdGates(gateInfo, ccdStrip);
                // The extracted gates must cover exactly the alSize transmitted lines.
                if (gates.length != alSize) {
                    throw new GaiaException("TransitId " + transitId + " " + ccdStrip + " gate array from GateInfoAstro has unexpected length " + gates.length +
                            "; the number of lines in the transmitted window is " + alSize);
                }
            }
        } else {
            // Without the non-nominal gate flag, every line carries the central gate, and gateInfo
            // is ignored even when it is supplied.
            Arrays.fill(gates, centralGate);
        }

        return gates;
    }
}
