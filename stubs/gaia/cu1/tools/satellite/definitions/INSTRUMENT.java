/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.tools.satellite.definitions;

import java.util.ArrayList;
import java.util.List;

/** Instruments of the focal plane; the instrument number is the ordinal plus one. */
public enum INSTRUMENT {
    SM1, SM2, AF, BP, RP, RVS, BAM, WFS;

    /** Instrument from its number. */
    public static INSTRUMENT getInstrument(byte instrumentNumber) {
        if (instrumentNumber < 1 || instrumentNumber > values().length) {
            throw new IllegalArgumentException("No instrument number " + instrumentNumber);
        }
        return values()[instrumentNumber - 1];
    }

    /** Instrument of a device; null where the row has no CCD in the strip. */
    public static INSTRUMENT getInstrument(CCD_ROW row, CCD_STRIP strip) {
        return strip.getInstrument(row);
    }

    /** Index of the strip among the strips of this instrument (AF1 = 0, RVS1 = 0, SM1 = 0 ...), -1 if not one. */
    public byte getCcdStripIndex(CCD_STRIP strip) {
        byte index = 0;
        for (CCD_STRIP s : CCD_STRIP.values()) {
            if (s == strip) {
                return belongs(s) ? index : -1;
            }
            if (belongs(s)) {
                index++;
            }
        }
        return -1;
    }

    /** Strips of this instrument present in the given row, in AL order. */
    public List<CCD_STRIP> getCcdStrips(CCD_ROW row) {
        List<CCD_STRIP> strips = new ArrayList<>();
        for (CCD_STRIP s : CCD_STRIP.values()) {
            if (s.getInstrument(row) == this) {
                strips.add(s);
            }
        }
        return strips;
    }

    public byte getInstrumentNumber() {
        return (byte) (ordinal() + 1);
    }

    // Whether a strip carries this instrument in some row.
    private boolean belongs(CCD_STRIP s) {
        for (CCD_ROW row : CCD_ROW.values()) {
            if (s.getInstrument(row) == this) {
                return true;
            }
        }
        return false;
    }
}
