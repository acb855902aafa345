package gaia.cu5.caltools.util.observation;

import gaia.cu1.mdb.cu3.idt.raw.dm.ObjectLogAFXP;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.satellite.Params;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu1.tools.satellite.definitions.FOV;
import gaia.cu1.tools.satellite.sws.SwsInfo;
import gaia.cu1.tools.satellite.telemetry.GClass;
import gaia.cu1.tools.satellite.telemetry.TransitIdParser;
import gaia.cu5.caltools.util.SwsUtil;

import java.util.Collection;

import org.apache.commons.lang3.Range;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Utilities on AF/XP object logs: AF1 time and CCD row of the transit, SWS info and window
 * coordinates (AL as inclusive TDI lines, AC as inclusive pixels) on SM, AF and XP strips, XP and SMO
 * window allocation, and ranges over collections of object logs.
 * <p>
 * The AL coordinates follow {@link RangedObjectLogAFXPUtils} (acquired windows; the object log
 * does not tell the AF centring), with the calibrations read from the CDB at the AF1 time. The AC
 * coordinates are the acquired window centred on the AF1 AC coordinate of the transit id (SM, AF) or
 * on the XP window AC reference (BP, RP); the AC shifts are applied later by the VPU utilities.
 * <p>
 * Bits of the SP variant: 0x01 SMO window above (set) or below the XP window, 0x02 / 0x04 SMO window
 * on BP / RP, 0x08 / 0x10 BP / RP window allocated (see ObjectLogAFXPSelector).
 */
public final class ObjectLogAFXPUtils {

    /**
     * Masks on the SP variant byte as listed in the class comment. The 0x01 above/below bit is not
     * read here.
     */
    private static final int SMO_BP = 0x02;
    private static final int SMO_RP = 0x04;
    private static final int ALLOC_BP = 0x08;
    private static final int ALLOC_RP = 0x10;

    /** Range given for an empty collection: a single value that is no TDI line or OBMT. */
    private static final Range<Long> NO_RANGE = Range.is(Long.MIN_VALUE);

    private ObjectLogAFXPUtils() {
    }

    /**
     * @return AF1 OBMT [ns] of the transit, from its transit id and resource reference time
     */
    public static long getAf1Obmt(final ObjectLogAFXP objectLog) {
        return TransitIdParser.getAf1Obmt(objectLog.getTransitId(), objectLog.getResRefTime());
    }

    /**
     * @return CCD row of the transit
     */
    public static CCD_ROW getCcdRow(final ObjectLogAFXP objectLog) {
        return TransitIdParser.getCcdRowEnum(objectLog.getTransitId());
    }

    /**
     * SWS info of the window of an object log on a strip, at its AF1 time (not before revolution 194);
     * every strip but AF1 is taken as wide (as in RangedSwsManager).
     *
     * @throws GaiaException if the strip is not SM, AF or XP, or no SWS info is found
     */
    public static SwsInfo getSwsInfo(final ObjectLogAFXP objectLog, final CCD_STRIP ccdStrip) throws GaiaException {
        // The decoded classes are indexed 0 for SM, 1 for AF and 2 for XP.
        final byte[] winClasses = GClass.decodeGClass(objectLog.getGClass());
        final byte winClass;
        if (ccdStrip.isSm()) {
            winClass = winClasses[0];
        } else if (ccdStrip.isAf()) {
            winClass = winClasses[1];
        } else if (ccdStrip.isXp()) {
            winClass = winClasses[2];
        } else {
            throw new GaiaException("CCD strip not supported: " + ccdStrip);
        }
        final long transitId = objectLog.getTransitId();
        final FOV fov = TransitIdParser.getFovEnum(transitId);
        // Earlier times are raised to the earliest supported OBMT, since the SWS lookup serves
        // nothing before it.
        final long obmtForSws = Math.max(getAf1Obmt(objectLog), ObservationUtils.EARLIEST_SUPPORTED_OBMT);
        final SwsInfo swsInfo = SwsUtil.getSwsInfoWithWinClass(obmtForSws, getCcdRow(objectLog), ccdStrip, winClass,
            !ccdStrip.isAf1(), fov);
        if (swsInfo == null) {
            throw new GaiaException("No SwsInfo for transit " + transitId + " on " + ccdStrip);
        }
        return swsInfo;
    }

    /**
     * Window coordinates of an object log on an SM, AF or XP strip.
     *
     * @return AL {first, last} TDI line and AC {first, last} pixel, all inclusive
     * @throws GaiaException if the strip is not SM, AF or XP or a calibration cannot be read
     */
    public static Pair<long[], short[]> getWindowCoords(final ObjectLogAFXP objectLog, final CCD_STRIP ccdStrip)
        throws GaiaException {
        return getWindowCoords(objectLog, ccdStrip, getSwsInfo(objectLog, ccdStrip));
    }

    /**
     * Window coordinates of an object log on an SM, AF or XP strip with the given SWS info.
     *
     * @return AL {first, last} TDI line and AC {first, last} pixel, all inclusive
     * @throws GaiaException if the strip is not SM, AF or XP or a calibration cannot be read
     */
    public static Pair<long[], short[]> getWindowCoords(final ObjectLogAFXP objectLog, final CCD_STRIP ccdStrip,
        final SwsInfo swsInfo) throws GaiaException {
        final long af1Obmt = getAf1Obmt(objectLog);
        // Integer division truncates toward zero, so for a non-negative OBMT this is the TDI line
        // that holds AF1.
        final long af1AlTdi = af1Obmt / Params.TDI_TO_NANOSEC;
        final long transitId = objectLog.getTransitId();
        final long alPhasing = ObservationUtils.getAlPhasing(getCcdRow(objectLog), ccdStrip, af1Obmt);

        if (ccdStrip.isSm()) {
            // This is a signed remainder: a negative difference gives -1 rather than 1. Example:
            // xpOffset 3 and alPhasing 6 give -3 % 2 = -1, moving the SM centre one line earlier.
            final long smParity = (objectLog.getXpOffset() - alPhasing) % 2;
            final long[] al = ObservationUtils.getSMWindowAlCoordsFromCentre(swsInfo, af1AlTdi + alPhasing + smParity,
                SamplingStrategy.ACQUIRED);
            return Pair.of(al, ObservationUtils.getWindowAcqAcCoords(swsInfo, TransitIdParser.getAf1AcCoord(transitId)));
        } else if (ccdStrip.isAf()) {
            // With ACQUIRED sampling the wide flag is not read, so false has no effect.
            final long[] al = ObservationUtils.getAFWindowAlCoordsFromCentre(swsInfo, af1AlTdi + alPhasing,
                SamplingStrategy.ACQUIRED, false);
            return Pair.of(al, ObservationUtils.getWindowAcqAcCoords(swsInfo, TransitIdParser.getAf1AcCoord(transitId)));
        } else if (ccdStrip.isXp()) {
            // The magnitude and reference time passed here do not change the result; it is the AF1
            // AC coordinate.
            final short acRef = ObservationUtils.getXPWindowAcRef(transitId, objectLog.getResRefTime(),
                objectLog.getGMag(), ccdStrip);
            return Pair.of(getXpAlWindowCoords(objectLog, ccdStrip, af1Obmt, alPhasing),
                ObservationUtils.getWindowAcqAcCoords(swsInfo, acRef));
        }
        // Only reached for strips that are neither SM, AF nor XP. The two-argument overload
        // already throws earlier, in getSwsInfo.
        throw new GaiaException("Cannot compute window coordinates for non-SM/AF/XP device: " + ccdStrip);
    }

    /**
     * Window coordinates of an object log on an SM strip.
     *
     * @throws GaiaException if the strip is not SM or a calibration cannot be read
     */
    public static Pair<long[], short[]> getSmWindowCoords(final ObjectLogAFXP objectLog, final CCD_STRIP ccdStrip)
        throws GaiaException {
        // Checked before the SWS lookup, so a non-SM strip fails with this message.
        if (!ccdStrip.isSm()) {
            throw new GaiaException("Not an SM strip: " + ccdStrip);
        }
        return getWindowCoords(objectLog, ccdStrip);
    }

    /**
     * Window coordinates of an object log on an XP strip, or null when no window was allocated there.
     *
     * @throws GaiaException if the strip is not XP or a calibration cannot be read
     */
    public static Pair<long[], short[]> getXpWindowCoords(final ObjectLogAFXP objectLog, final CCD_STRIP ccdStrip,
        final SwsInfo swsInfo) throws GaiaException {
        if (!ccdStrip.isXp()) {
            throw new GaiaException("Not an XP strip: " + ccdStrip);
        }
        if (!isXpWindowAllocated(objectLog, ccdStrip)) {
            // Callers must handle null. No coordinates are computed for an XP strip without an
            // allocated window.
            return null;
        }
        return getWindowCoords(objectLog, ccdStrip, swsInfo);
    }

    /**
     * AL coordinates of the XP window of an object log.
     *
     * @return {first, last} TDI line, both inclusive
     * @throws GaiaException if the strip is not XP or a calibration cannot be read
     */
    public static long[] getXpAlWindowCoords(final ObjectLogAFXP objectLog, final CCD_STRIP ccdStrip)
        throws GaiaException {
        final long af1Obmt = getAf1Obmt(objectLog);
        // The AL phasing is read at the transit's own AF1 time.
        return getXpAlWindowCoords(objectLog, ccdStrip, af1Obmt,
            ObservationUtils.getAlPhasing(getCcdRow(objectLog), ccdStrip, af1Obmt));
    }

    private static long[] getXpAlWindowCoords(final ObjectLogAFXP objectLog, final CCD_STRIP ccdStrip,
        final long af1Obmt, final long alPhasing) throws GaiaException {
        final long transitId = objectLog.getTransitId();
        // Throws for non-XP strips; only the public XP overload and getWindowCoords reach this,
        // both on XP strips.
        final short dynAlShift = ObservationUtils.getDynAlShift(TransitIdParser.getFovEnum(transitId),
            getCcdRow(objectLog), ccdStrip, af1Obmt, TransitIdParser.getAf1AcCoord(transitId));
        return ObservationUtils.getXPWindowAlCoords(af1Obmt / Params.TDI_TO_NANOSEC, alPhasing, dynAlShift,
            objectLog.getXpOffset());
    }

    /**
     * @return whether a window was allocated to the object log on the XP strip (false for other strips)
     */
    public static boolean isXpWindowAllocated(final ObjectLogAFXP objectLog, final CCD_STRIP ccdStrip) {
        return hasBit(objectLog, ccdStrip, ALLOC_BP, ALLOC_RP);
    }

    /**
     * @return whether an SMO window goes with the XP window of the object log (false for non-XP strips)
     */
    public static boolean hasSmoWindow(final ObjectLogAFXP objectLog, final CCD_STRIP ccdStrip) {
        return hasBit(objectLog, ccdStrip, SMO_BP, SMO_RP);
    }

    private static boolean hasBit(final ObjectLogAFXP objectLog, final CCD_STRIP ccdStrip, final int bpBit,
        final int rpBit) {
        if (ccdStrip.isBp()) {
            return (objectLog.getSpVariant() & bpBit) != 0;
        } else if (ccdStrip.isRp()) {
            return (objectLog.getSpVariant() & rpBit) != 0;
        }
        // Non-XP strips have no allocation or SMO bits.
        return false;
    }

    /**
     * Range of the AF1 OBMTs [ns] of a collection of object logs; an empty collection gives a single
     * value that is no OBMT ({@link Long#MIN_VALUE}).
     */
    public static Range<Long> getObjectLogsObmtRangeNs(final Collection<ObjectLogAFXP> objectLogs) {
        if (objectLogs.isEmpty()) {
            // The single Long.MIN_VALUE value matches no real OBMT. Callers should test for
            // emptiness rather than use this range.
            return NO_RANGE;
        }
        // The sentinels are the opposite extremes, so the first log sets both bounds.
        long min = Long.MAX_VALUE;
        long max = Long.MIN_VALUE;
        for (ObjectLogAFXP objectLog : objectLogs) {
            final long af1Obmt = getAf1Obmt(objectLog);
            min = Math.min(min, af1Obmt);
            max = Math.max(max, af1Obmt);
        }
        return Range.between(min, max);
    }

    /**
     * Range of the TDI lines of a strip covered by the windows of a collection of object logs, from the
     * first line of the earliest window to the last line of the latest one. An empty collection gives a
     * single value that is no TDI line ({@link Long#MIN_VALUE}), so no line is in range.
     *
     * @throws GaiaException if the strip is not SM, AF or XP or a calibration cannot be read
     */
    public static Range<Long> getObjectLogsRange(final Collection<ObjectLogAFXP> objectLogs, final CCD_STRIP ccdStrip)
        throws GaiaException {
        if (objectLogs.isEmpty()) {
            return NO_RANGE;
        }
        final Range<Long> obmtRange = getObjectLogsObmtRangeNs(objectLogs);
        // The ranged utilities are built over the span of AF1 OBMTs of these same logs, so every
        // log falls inside it.
        final RangedObjectLogAFXPUtils rangedUtils = new RangedObjectLogAFXPUtils(obmtRange.getMinimum(),
            obmtRange.getMaximum());
        long min = Long.MAX_VALUE;
        long max = Long.MIN_VALUE;
        for (ObjectLogAFXP objectLog : objectLogs) {
            final long[] alCoords = rangedUtils.getWindowAlCoords(objectLog, ccdStrip);
            // Windows may differ in length, so the minimum is taken over first lines and the
            // maximum over last lines. For example, windows 10..21 and 15..18 give 10..21.
            min = Math.min(min, alCoords[0]);
            max = Math.max(max, alCoords[1]);
        }
        return Range.between(min, max);
    }

    /**
     * @return the fields of the object log, with the transit id decoded, on one line
     */
    public static String objectLogAfXpToString(final ObjectLogAFXP objectLog) {
        final long transitId = objectLog.getTransitId();
        // Only the low 8 bits of the SP variant are printed, so a negative value such as -1 shows
        // as ff, not ffffffff.
        return "ObjectLogAFXP [transitId=" + transitId
            + " (row " + getCcdRow(objectLog) + ", " + TransitIdParser.getFovEnum(transitId)
            + ", AF1 AC " + TransitIdParser.getAf1AcCoord(transitId) + ", AF1 OBMT " + getAf1Obmt(objectLog) + " ns)"
            + ", gClass=" + objectLog.getGClass() + ", gMag=" + objectLog.getGMag()
            + ", gPriority=" + objectLog.getGPriority() + ", resRefTime=" + objectLog.getResRefTime()
            + ", spVariant=0x" + Integer.toHexString(objectLog.getSpVariant() & 0xFF)
            + ", xpOffset=" + objectLog.getXpOffset() + ", solutionId=" + objectLog.getSolutionId() + "]";
    }
}
