package gaia.cu5.caltools.util.observation;

import gaia.cu1.mdb.cu3.idt.raw.dm.ObjectLogAFXP;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.satellite.Params;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu1.tools.satellite.definitions.FOV;
import gaia.cu1.tools.satellite.sws.SwsInfo;
import gaia.cu1.tools.satellite.telemetry.TransitIdParser;
import gaia.cu5.caltools.util.cdb.RangedAlPhasingManager;
import gaia.cu5.caltools.util.cdb.RangedDynAlShiftManager;
import gaia.cu5.caltools.util.cdb.RangedSwsManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class used to tranform time-based object's information into AL window coordinates.
 * This is an alternative of ObjectLogAFXPUtils using calibrations read for a given time range.
 * 
 * See also {@link ObjectLogAFXPUtils}
 * 
 *
 */
public class RangedObjectLogAFXPUtils {
    
    /** Logger */
    protected Logger logger = LoggerFactory.getLogger(RangedSwsManager.class);

    /** The ranged SWS reader. */
    private final RangedSwsManager swsManager;
    
    /** The ranged aperture phasing reader. */
    private final RangedAlPhasingManager alPhasingManager;
    
    /** The ranged dynamic AL shift reader. */
    private final RangedDynAlShiftManager dynAlShiftManager;

    /**
     * Constructor, creates readers.
     * @param startObmt start time to search for calibrations
     * @param endObmt end time to search for calibrations 
     * @throws GaiaException
     */
    public RangedObjectLogAFXPUtils(final long startObmt, final long endObmt) throws GaiaException {

        // All three readers cover the same OBMT range; any later AF1 time outside it depends on
        // how the managers handle it.
        swsManager = new RangedSwsManager(startObmt, endObmt);
        alPhasingManager = new RangedAlPhasingManager(startObmt , endObmt);
        dynAlShiftManager = new RangedDynAlShiftManager(startObmt , endObmt);

    }

    /**
     * Get AL window limits for a given {@link ObjectLogAFXP} and {@link CCD_STRIP}.
     *
     * @param objectLog {@link ObjectLogAFXP} object containing the required transits to compute
     * the AL coordinate
     * @param ccdStrip one of <code>SM, AF,</code> or <code>XP</code> devices
     *            
     * @return An array with two elements, with the window limits
     * @throws GaiaException if the strip is not SM/AF/XP or a calibration cannot be read
     *
     */
    public long[] getWindowAlCoords(final ObjectLogAFXP objectLog, 
    							    final CCD_STRIP 	ccdStrip) throws GaiaException {
        
        // Every strip is located from the AF1 transit time and row, not from a time of its own.
        final long af1Obmt = ObjectLogAFXPUtils.getAf1Obmt(objectLog);
        final CCD_ROW ccdRow = ObjectLogAFXPUtils.getCcdRow(objectLog);
        
        // Get SWS info
        final SwsInfo swsInfo 		= swsManager.getSwsInfo(objectLog, ccdStrip);

		// the AL phasing at the AF1 transit time
		final long alPhasing = alPhasingManager.getAlPhasing(ccdRow, ccdStrip, af1Obmt);

        // SWS info and phasing are read before the strip is checked, so an unsupported strip may
        // fail in those readers before reaching the GaiaException below.
        if (ccdStrip.isSm()) {
            return getSmAlWindowCoords(objectLog, swsInfo, alPhasing, af1Obmt);
        } else if (ccdStrip.isAf()) {
            return getAfAlWindowCoords(objectLog, swsInfo, alPhasing, af1Obmt);
        } else if (ccdStrip.isXp()) {
            final long transitId = objectLog.getTransitId();
            final FOV fov = TransitIdParser.getFovEnum(transitId);
            final short af1Ac = TransitIdParser.getAf1AcCoord(transitId);
            // Only XP needs the dynamic AL shift; it depends on field of view, row, strip, AF1
            // time and AF1 AC coordinate from the transit ID.
            final short dynAlShift = dynAlShiftManager.getDynAlShift(fov, ccdRow, ccdStrip, af1Obmt, af1Ac);
            return getXpAlWindowCoords(objectLog, swsInfo, alPhasing, dynAlShift, af1Obmt);
        } else {
            throw new GaiaException("Cannot compute AL window coordinates for non-SM/AF/XP device: " + ccdStrip);
        }
    }

    /**
     * Get the limits of a measured window, for a given {@link ObjectLogAFXP}, in SM strips.
     *
     * @param objectLog that contains the provided observation's transit
     * @param swsInfo SWS info used to compute the AL window limits
     * @param alPhasing AL phasing TDI value
     * @param af1Obmt OBMT of the AF1 transit
     * @return An array with two elements, with the window limits
     *
     */
    private long[] getSmAlWindowCoords(final ObjectLogAFXP objectLog, final SwsInfo swsInfo, final long alPhasing, final long af1Obmt) {
		// Integer division truncates the OBMT to whole TDI periods.
		final long    af1AlTdi			= ( af1Obmt  / Params.TDI_TO_NANOSEC );
        final long    xpOffset      	= objectLog.getXpOffset();
        // Java remainder keeps the sign of the dividend, so when xpOffset is below alPhasing this
        // is -1 rather than 1. Example: offset 5, phasing 8 gives -1, moving the centre back by
        // one.
        final long    smParity   		= (xpOffset - alPhasing) % 2;
        final long    stripWindowCenterTime   = af1AlTdi + alPhasing + smParity;
        return ObservationUtils.getSMWindowAlCoordsFromCentre(swsInfo, stripWindowCenterTime, SamplingStrategy.ACQUIRED);
    }
    
    /**
     * Get the limits of a measured window, for a given {@link ObjectLogAFXP}, in AF strips.
     *
     * @param objectLog that contains the provided observation's transit
     * @param swsInfo SWS info used to compute the AL window limits
     * @param alPhasing AL phasing TDI value
     * @param af1Obmt OBMT of the AF1 transit
     * @return An array with two elements, with the window limits
     *
     */
    private long[] getAfAlWindowCoords(final ObjectLogAFXP objectLog, final SwsInfo swsInfo, final long alPhasing, final long af1Obmt) {
        final long    af1AlTdi          = (af1Obmt  / Params.TDI_TO_NANOSEC);
        final long    stripWindowCenterTime   = af1AlTdi + alPhasing;
        return ObservationUtils.getAFWindowAlCoordsFromCentre(swsInfo, stripWindowCenterTime, SamplingStrategy.ACQUIRED, false);
    }

    /**
     * Get the limits of a measured window, for a given {@link ObjectLogAFXP}, in XP strips.
     *
     * @param objectLog that contains the provided observation's transit
     * @param swsInfo SWS info of the window
     * @param alPhasing AL phasing TDI value
     * @param dynAlShift dynamic AL shift
     * @param af1Obmt OBMT of the AF1 transit
     * @return An array with two elements, with the window limits
     */
    private long[] getXpAlWindowCoords(final ObjectLogAFXP objectLog, final SwsInfo swsInfo, final long alPhasing, final short dynAlShift, final long af1Obmt) {
        final long af1AlTdi          = (af1Obmt  / Params.TDI_TO_NANOSEC);
        final long xpOffset          = objectLog.getXpOffset();
        // Remainder by 4, also signed: offset 6 with shift 3 gives 1; offset -6 with shift 1 gives
        // -1.
        final long dynXpOffset       = (xpOffset + dynAlShift) % 4; // reduced XP offset
        // Subtracting the reduced offset aligns the reference time to the 4-TDI grid of offset
        // plus shift before phasing is added.
        final long xpRefAcqTime      = af1AlTdi + dynAlShift - dynXpOffset + alPhasing;
        // The window starts 28 TDI before the reference and spans 60 TDI with both ends inclusive,
        // e.g. reference 1000 gives 972 to 1031.
        final long windowAlStart     = xpRefAcqTime - 28;
        final long windowAlEnd       = windowAlStart + 59;
        return new long[]{windowAlStart, windowAlEnd};
    }
}
