package gaia.cu5.caltools.util.observation;

import gaia.cu1.mdb.cdb.vpu.parameters.algorithmsparameters.operationalmode.dm.DynAlShift;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.satellite.Params;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu1.tools.satellite.definitions.FOV;
import gaia.cu1.tools.satellite.sws.SwsInfo;
import gaia.cu1.tools.satellite.telemetry.TransitIdParser;
import gaia.cu1.tools.util.GaiaFactory;
import gaia.cu5.caltools.util.SwsUtil;
import gaia.cu5.caltools.util.TimeUtil;

/**
 * Window geometry shared by the observation utilities: AL window coordinates (inclusive TDI lines)
 * from the transit or from the window centre, AC acquisition coordinates (inclusive pixels) and the
 * XP window AC reference.
 * <p>
 * The AL formulas are those of {@link RangedObjectLogAFXPUtils}, with the calibrations (AL phasing,
 * dynamic AL shift) read from the CDB at the AF1 time instead of from preloaded time lines: the
 * window centre of an SM or AF strip is the AF1 TDI plus the AL phasing of the strip (plus the
 * SM parity for SM); the XP window starts 28 TDI before its reference acquisition time and is
 * {@link #XP_WINDOW_AL_LENGTH} lines long.
 */
public final class ObservationUtils {

    /** AL length [TDI] of an XP window. */
    public static final int XP_WINDOW_AL_LENGTH = 60;

    /** Lines [TDI] between the start of an XP window and its reference acquisition time. */
    public static final int XP_WINDOW_AL_REF_OFFSET = 28;

    /** The CDB and SWS servers serve only from revolution 194 on; earlier times use that time. */
    static final long EARLIEST_SUPPORTED_OBMT = TimeUtil.getApproxObmtNsFromRev(194.0);

    private ObservationUtils() {
    }

    /**
     * AL coordinates of a window from its transit.
     *
     * @param ccdStrip SM, AF or XP strip
     * @param samplingStrategy whether the acquired or the transmitted window is wanted
     * @param transitId transit id
     * @param resRefTime resource reference time, used with the transit id to get the AF1 OBMT
     * @param xpOffset XP offset of the transit (0 when unknown)
     * @param isWide wide window flag
     * @param sp1Class SP1 (G) class of the transit
     * @param swsInfo window geometry; when null it is looked up from the transit, class and wide flag
     * @return {first TDI line, last TDI line}, both inclusive
     * @throws GaiaException if the strip is not SM, AF or XP or a calibration cannot be read
     */
    public static long[] getWindowAlcoords(final CCD_STRIP ccdStrip, final SamplingStrategy samplingStrategy,
        final long transitId, final long resRefTime, final byte xpOffset, final boolean isWide, final byte sp1Class,
        final SwsInfo swsInfo) throws GaiaException {

        if (!ccdStrip.isSmOrAf() && !ccdStrip.isXp()) {
            // The strip is checked before any SWS or CDB lookup.
            throw new GaiaException("Cannot compute AL window coordinates for non-SM/AF/XP device: " + ccdStrip);
        }
        // A given SWS info is used as it is; a lookup happens only when it is null.
        final SwsInfo sws = swsInfo != null ? swsInfo : SwsUtil.getSwsInfo(transitId, ccdStrip, sp1Class, isWide);

        final long af1Obmt = TransitIdParser.getAf1Obmt(transitId, resRefTime);
        final long af1AlTdi = af1Obmt / Params.TDI_TO_NANOSEC;
        final CCD_ROW ccdRow = TransitIdParser.getCcdRowEnum(transitId);
        // The phasing is read from the CDB at the AF1 time, raised to the earliest supported OBMT.
        final long alPhasing = getAlPhasing(ccdRow, ccdStrip, af1Obmt);

        if (ccdStrip.isSm()) {
            // Signed remainder, as in RangedObjectLogAFXPUtils.
            final long smParity = (xpOffset - alPhasing) % 2;
            // The window centre is the AF1 TDI line plus the strip phasing plus the SM parity of
            // -1, 0 or 1.
            return getSMWindowAlCoordsFromCentre(sws, af1AlTdi + alPhasing + smParity, samplingStrategy);
        } else if (ccdStrip.isAf()) {
            // The wide flag changes only the transmitted length, never the acquired one.
            return getAFWindowAlCoordsFromCentre(sws, af1AlTdi + alPhasing, samplingStrategy, isWide);
        } else {
            final short dynAlShift = getDynAlShift(TransitIdParser.getFovEnum(transitId), ccdRow, ccdStrip, af1Obmt,
                TransitIdParser.getAf1AcCoord(transitId));
            return getXPWindowAlCoords(af1AlTdi, alPhasing, dynAlShift, xpOffset);
        }
    }

    /**
     * AL coordinates of an SM window around its centre line.
     *
     * @param swsInfo window geometry
     * @param stripWindowCenterTime TDI line of the window centre
     * @param samplingStrategy acquired or transmitted window
     * @return {first TDI line, last TDI line}, both inclusive
     */
    public static long[] getSMWindowAlCoordsFromCentre(final SwsInfo swsInfo, final long stripWindowCenterTime,
        final SamplingStrategy samplingStrategy) {
        // The acquired window uses the acquired AL length; the transmitted one uses the SWS AL
        // pixels.
        final int alPixels = samplingStrategy == SamplingStrategy.ACQUIRED ? swsInfo.getAlAcquiredPixels()
            : swsInfo.getAlPixels();
        return centredWindow(stripWindowCenterTime, alPixels);
    }

    /**
     * AL coordinates of an AF window around its centre line. The acquired window is the whole acquired
     * length; the transmitted window is the AL samples of the wide or narrow layout, centred in it (a
     * non-nominal AF centring is applied by the caller, see BasicObservationUtils).
     *
     * @param swsInfo window geometry
     * @param stripWindowCenterTime TDI line of the window centre
     * @param samplingStrategy acquired or transmitted window
     * @param isWide whether the transmitted window has the wide layout
     * @return {first TDI line, last TDI line}, both inclusive
     */
    public static long[] getAFWindowAlCoordsFromCentre(final SwsInfo swsInfo, final long stripWindowCenterTime,
        final SamplingStrategy samplingStrategy, final boolean isWide) {
        // The transmitted length is samples times sample size. For example, 6 samples of 2 lines
        // give 12 lines.
        final int alPixels = samplingStrategy == SamplingStrategy.ACQUIRED ? swsInfo.getAlAcquiredPixels()
            : swsInfo.getAlSamples(isWide) * swsInfo.getAlSampleSize();
        return centredWindow(stripWindowCenterTime, alPixels);
    }

    /**
     * AL coordinates of an XP window.
     *
     * @param af1AlTdi AF1 TDI line of the transit
     * @param alPhasing AL phasing of the XP strip [TDI]
     * @param dynAlShift dynamic AL shift of the XP strip [TDI]
     * @param xpOffset XP offset of the transit
     * @return {first TDI line, last TDI line}, both inclusive
     */
    static long[] getXPWindowAlCoords(final long af1AlTdi, final long alPhasing, final short dynAlShift,
        final long xpOffset) {
        // The reference time sits on the 4-TDI grid of offset plus shift (signed remainder).
        final long dynXpOffset = (xpOffset + dynAlShift) % 4;
        // Example: xpOffset 5 and dynAlShift 2 give a grid offset of 7 % 4 = 3. With AF1 TDI 1000
        // and phasing 10, the reference is 1000 + 2 - 3 + 10 = 1009. A negative sum gives a
        // negative remainder, which moves the reference later.
        final long xpRefAcqTime = af1AlTdi + dynAlShift - dynXpOffset + alPhasing;
        final long windowAlStart = xpRefAcqTime - XP_WINDOW_AL_REF_OFFSET;
        // The end is inclusive, so the window holds exactly 60 lines. For the example above this
        // is 981..1040.
        return new long[] { windowAlStart, windowAlStart + XP_WINDOW_AL_LENGTH - 1 };
    }

    /**
     * AC coordinates of the acquired window centred on an AC reference: the window starts half its
     * acquired width before the reference, so that the reference is found again as start + width / 2.
     *
     * @param swsInfo window geometry
     * @param acRef AC reference (window centre) [pixel]
     * @return {first AC pixel, last AC pixel}, both inclusive
     */
    public static short[] getWindowAcqAcCoords(final SwsInfo swsInfo, final int acRef) {
        final int acPixels = swsInfo.getAcAcquiredPixels();
        // Integer halving keeps acRef at start + width / 2. A width of 12 around 500 gives
        // 494..505; a width of 13 gives 494..506. The casts wrap if the result falls outside the
        // short range.
        final short acStart = (short) (acRef - acPixels / 2);
        return new short[] { acStart, (short) (acStart + acPixels - 1) };
    }

    /**
     * AC reference (centre) of the XP window of a transit, in the AC frame of the AF1 coordinate of
     * the transit id; the AC shifts and the RP AC zoom are applied on top of it by the callers. The
     * XP window is centred on the AF1 AC coordinate whatever the magnitude and reference time.
     *
     * @param transitId transit id
     * @param resRefTime resource reference time
     * @param gMag coded G magnitude
     * @param ccdStrip BP or RP
     * @return AC reference [pixel]
     * @throws GaiaException if the strip is not BP or RP
     */
    public static short getXPWindowAcRef(final long transitId, final short resRefTime, final short gMag,
        final CCD_STRIP ccdStrip) throws GaiaException {
        if (!ccdStrip.isXp()) {
            throw new GaiaException("No XP window AC reference for non-XP device: " + ccdStrip);
        }
        return TransitIdParser.getAf1AcCoord(transitId);
    }

    /**
     * AL phasing [TDI] of a strip at an AF1 time, from the CDB.
     */
    static long getAlPhasing(final CCD_ROW ccdRow, final CCD_STRIP ccdStrip, final long af1Obmt) throws GaiaException {
        return GaiaFactory.getCdbDataManager().getAlPhasingOffset(ccdRow, ccdStrip,
            Math.max(af1Obmt, EARLIEST_SUPPORTED_OBMT));
    }

    /**
     * Dynamic AL shift [TDI] of an XP strip at an AF1 time and AF1 AC coordinate, from the CDB.
     */
    static short getDynAlShift(final FOV fov, final CCD_ROW ccdRow, final CCD_STRIP ccdStrip, final long af1Obmt,
        final short af1Ac) throws GaiaException {
        if (!ccdStrip.isXp()) {
            throw new GaiaException("Cannot provide Dynamic AL Shift for non-XP strip: " + ccdStrip);
        }
        final DynAlShift dynAlShift = GaiaFactory.getCdbDataManager().getVpuParameter(DynAlShift.class, ccdRow,
            Math.max(af1Obmt, EARLIEST_SUPPORTED_OBMT), true);
        // BP gives index 0; other XP strips take their strip-number offset from BP.
        final int xpStrip = ccdStrip.getCcdStripNumber() - CCD_STRIP.BP.getCcdStripNumber();
        // The table is indexed [FOV][XP strip][AF1 AC pixel]. An AC coordinate outside the table
        // throws ArrayIndexOutOfBoundsException.
        return dynAlShift.getDynAlShift()[fov.getIndex()][xpStrip][af1Ac];
    }

    private static long[] centredWindow(final long centre, final int alPixels) {
        // Integer halving puts the centre at the start of the second half for even lengths. For
        // example, centre 100 with 18 lines gives 91..108, and with 5 lines gives 98..102.
        final long start = centre - alPixels / 2;
        return new long[] { start, start + alPixels - 1 };
    }
}
