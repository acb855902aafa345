/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.tools.satellite.telemetry;

import gaia.cu1.mdb.cu3.idt.raw.dm.AstroObservation;
import gaia.cu1.mdb.cu3.idt.raw.dm.PhotoObservation;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.FOV;

/**
 * Packs and unpacks the 64-bit transit id. Layout, from the low bits up:
 * <ul>
 * <li>bits 0-10: AF1 AC coordinate of the transit [pixels, 0..2047];</li>
 * <li>bits 11-13: CCD row number (1..7);</li>
 * <li>bits 14-15: FOV id (0..3): bit 14 set for the following telescope, bit 15 set for a virtual object;</li>
 * <li>bits 16-63: AF1 OBMT in units of 64 x 50 ns (the OBMT in 50 ns units without its 6 lowest bits).</li>
 * </ul>
 * The 6 lowest bits of the AF1 OBMT in 50 ns units are not in the id: the resource reference time of the window
 * supplies them (its 6 lowest bits), so (transitId, resRefTime) gives the AF1 OBMT to 50 ns and the transit id
 * alone to 3.2 us.
 */
public class TransitIdParser implements java.io.Serializable {

    private static final int AC_BITS = 11;
    private static final int ROW_SHIFT = AC_BITS;
    private static final int FOV_SHIFT = ROW_SHIFT + 3;
    private static final int OBMT_SHIFT = FOV_SHIFT + 2;
    private static final int FINE_BITS = 6;
    private static final long FINE_MASK = (1L << FINE_BITS) - 1;
    private static final long OBMT50_NS = 50L;

    /** Transit id of an AF1 OBMT [50 ns units], FOV id (0..3), CCD row number (1..7) and AF1 AC coordinate. */
    public static long generateTransitId(long af1Obmt50, byte fovId, byte ccdRowNumber, short af1AcCoord) {
        if (af1Obmt50 < 0 || (af1Obmt50 >>> FINE_BITS) >= (1L << (64 - OBMT_SHIFT))) {
            throw new IllegalArgumentException("AF1 OBMT out of the transit-id range: " + af1Obmt50);
        }
        if (fovId < 0 || fovId > 3) {
            throw new IllegalArgumentException("FOV id out of range 0..3: " + fovId);
        }
        if (ccdRowNumber < 1 || ccdRowNumber > 7) {
            throw new IllegalArgumentException("CCD row number out of range 1..7: " + ccdRowNumber);
        }
        if (af1AcCoord < 0 || af1AcCoord >= (1 << AC_BITS)) {
            throw new IllegalArgumentException("AF1 AC coordinate out of range 0..2047: " + af1AcCoord);
        }
        return ((af1Obmt50 >>> FINE_BITS) << OBMT_SHIFT) | ((long) fovId << FOV_SHIFT)
            | ((long) ccdRowNumber << ROW_SHIFT) | af1AcCoord;
    }

    public static short getAf1AcCoord(long transitId) {
        return (short) (transitId & ((1 << AC_BITS) - 1));
    }

    /** AF1 OBMT [ns] of an astrometric observation (its transit id and resource reference time). */
    public static long getAf1Obmt(AstroObservation ao) {
        return getAf1Obmt(ao.getTransitId(), ao.getResRefTime());
    }

    /** AF1 OBMT [ns] of a photometric observation (its transit id and resource reference time). */
    public static long getAf1Obmt(PhotoObservation po) {
        return getAf1Obmt(po.getTransitId(), po.getResRefTime());
    }

    /** AF1 OBMT [ns] from a transit id and the resource reference time that supplies its 6 lowest 50 ns bits. */
    public static long getAf1Obmt(long transitId, long resRefTime) {
        long coarse = (transitId >>> OBMT_SHIFT) << FINE_BITS;
        return (coarse | (resRefTime & FINE_MASK)) * OBMT50_NS;
    }

    /** AF1 OBMT of an astrometric observation in 50 ns units. */
    public static double getAf1Obmt50(AstroObservation ao) {
        return getAf1Obmt(ao) / (double) OBMT50_NS;
    }

    public static byte getCcdRow(long transitId) {
        return (byte) ((transitId >>> ROW_SHIFT) & 0x7);
    }

    public static CCD_ROW getCcdRowEnum(long transitId) {
        return CCD_ROW.getCcdRow(getCcdRow(transitId));
    }

    /**
     * Field of view of a transit: FOV1 or FOV2 for the telescopes, FOV3 or FOV4 (no motion) for a virtual object of
     * the preceding or the following telescope; the FOV index given to generateTransitId comes back unchanged.
     */
    public static FOV getFovEnum(long transitId) {
        return FOV.getFov(getFovId(transitId));
    }

    /** FOV id 0..3 (odd: following telescope; above 1: virtual object). */
    public static byte getFovId(long transitId) {
        return (byte) ((transitId >>> FOV_SHIFT) & 0x3);
    }
}
