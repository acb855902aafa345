/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.tools.satellite.definitions;

/**
 * The seven CCD rows of the focal plane (AC direction), numbered 1 to 7. Row 4 has a wave-front sensor in place of
 * AF9; rows 1 and 2 carry the basic-angle monitor CCDs and row 5 the other wave-front sensor in the first strip;
 * rows 4 to 7 carry the RVS CCDs.
 */
public enum CCD_ROW {
    ROW1, ROW2, ROW3, ROW4, ROW5, ROW6, ROW7;

    /** Row from its number 1..7. */
    public static CCD_ROW getCcdRow(int rowNumber) {
        if (rowNumber < 1 || rowNumber > values().length) {
            throw new IllegalArgumentException("No CCD row number " + rowNumber);
        }
        return values()[rowNumber - 1];
    }

    public static CCD_STRIP[] getNominalSmStrips() {
        return new CCD_STRIP[] { CCD_STRIP.SM1, CCD_STRIP.SM2 };
    }

    /** Sky mapper strip that sees the given telescope. */
    public static CCD_STRIP getSmStrip(FOV fov) {
        return CCD_STRIP.getSmStrip(fov);
    }

    /** AF strips with an AF CCD in this row, in AL order. */
    public CCD_STRIP[] getAfStrips() {
        CCD_STRIP[] strips = new CCD_STRIP[getAfStripsCount()];
        for (int i = 0; i < strips.length; i++) {
            strips[i] = CCD_STRIP.getAfStrip(i);
        }
        return strips;
    }

    public int getAfStripsCount() {
        return this == ROW4 ? 8 : 9;
    }

    public byte getCcdRowNumber() {
        return (byte) (ordinal() + 1);
    }

    public CCD_STRIP[] getXpStrips() {
        return new CCD_STRIP[] { CCD_STRIP.BP, CCD_STRIP.RP };
    }

    /** True if the first strip of this row holds a basic-angle monitor CCD. */
    public boolean hasBamStrips() {
        return this == ROW1 || this == ROW2;
    }

    public boolean hasRvsStrips() {
        return ordinal() >= ROW4.ordinal();
    }
}
