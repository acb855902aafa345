/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.tools.dmutils;

import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.exception.GaiaRuntimeException;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu1.tools.satellite.sws.SwsInfo;
import gaia.cu1.tools.satellite.telemetry.GClass;
import gaia.cu1.tools.satellite.telemetry.TransitIdParser;
import gaia.cu1.tools.util.GaiaFactory;

/** Decoding steps shared by the data-model utilities: packed flags, window geometry, AOCS and gate masks. */
public final class WindowDecoding {

    private WindowDecoding() {
    }

    /** True if every bit of mask is set in entry idx of a per-window array (a missing array has no flag set). */
    public static boolean isSet(final byte[] flags, final int idx, final int mask) {
        return flags != null && (flags[idx] & mask) == mask;
    }

    /** Entry idx of a per-window array, 0 if the array is missing. */
    public static byte get(final byte[] values, final int idx) {
        return values == null ? 0 : values[idx];
    }

    /** The strip of a per-window index of an astrometric transit: SM of its field of view at 0, AF1-AF9 at 1-9. */
    public static CCD_STRIP getSmAfStrip(final long transitId, final int smAfIdx) {
        if (smAfIdx == 0) {
            return CCD_ROW.getSmStrip(TransitIdParser.getFovEnum(transitId));
        }
        return CCD_STRIP.getAfStrip(smAfIdx - 1);
    }

    /**
     * Window geometry of a strip of a transit: the window class is decoded from the SP1 (G) class for the
     * strip's instrument; the wide flag only matters for AF2-AF9.
     */
    public static SwsInfo getSwsInfo(final long transitId, final CCD_STRIP strip, final byte gClass,
        final boolean isWide) {
        final byte[] winClasses;
        try {
            winClasses = GClass.decodeGClass(gClass);
            if (strip.isSm()) {
                return GaiaFactory.getSwsDataManager().getTransitSwsInfo(transitId, strip, winClasses[0]);
            } else if (strip.isAf1()) {
                return GaiaFactory.getSwsDataManager().getTransitSwsInfo(transitId, strip, winClasses[1]);
            } else if (strip.isAf()) {
                return GaiaFactory.getSwsDataManager().getTransitSwsInfo(transitId, strip, winClasses[1], isWide);
            } else if (strip.isXp()) {
                return GaiaFactory.getSwsDataManager().getTransitSwsInfo(transitId, strip, winClasses[2]);
            }
        } catch (final GaiaException e) {
            throw new GaiaRuntimeException("No window geometry for transit " + transitId + " on " + strip, e);
        }
        throw new GaiaRuntimeException("No window of an observation on " + strip);
    }

    /** Number of macro samples (groups of AL samples sharing a shape, gate and AOCS shift) of a window. */
    public static int getMacroSamples(final SwsInfo swsInfo) {
        final int macro = Math.max(1, swsInfo.getMacroSampleSize());
        return (swsInfo.getAlSamples() + macro - 1) / macro;
    }

    /** Signed AC shift [pixels] of a packed AOCS update: the low nibble, in two's complement (-8 to 7). */
    public static int getAocsShift(final byte packed) {
        return (byte) (packed << 4) >> 4;
    }

    /**
     * AC shift of every macro sample of a window from its packed AOCS update: the high nibble is the first macro
     * sample acquired after the update, the low nibble the signed shift applied from there on.
     */
    public static byte[] getAocsMask(final byte packed, final int macroSamples) {
        final int first = (packed >> 4) & 0xF;
        final byte shift = (byte) getAocsShift(packed);
        final byte[] mask = new byte[macroSamples];
        for (int k = first; k < macroSamples; k++) {
            mask[k] = shift;
        }
        return mask;
    }

    /** True if a window-shape code says the sample was transmitted whole (0x7f, or 0xff). */
    public static boolean isFullShape(final byte shape) {
        return (shape & 0x7F) == 0x7F;
    }

    /** Gate number of every line from the packed gate bytes (two lines a byte, the first in the high nibble). */
    public static byte[] unpackGates(final byte[] packed) {
        final byte[] gates = new byte[packed.length * 2];
        for (int line = 0; line < gates.length; line++) {
            final byte twoLines = packed[line / 2];
            gates[line] = (byte) (line % 2 == 0 ? (twoLines >> 4) & 0xF : twoLines & 0xF);
        }
        return gates;
    }
}
