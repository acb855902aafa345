/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.tools.satellite.definitions;

/**
 * The 17 CCD strips of the focal plane in AL order. The strip number is the ordinal plus one (BAM_WFS = 1,
 * SM1 = 2, SM2 = 3, AF1 = 4 ... AF9_WFS = 12, BP = 13, RP = 14, RVS1-3 = 15-17).
 */
public enum CCD_STRIP {
    BAM_WFS, SM1, SM2, AF1, AF2, AF3, AF4, AF5, AF6, AF7, AF8, AF9_WFS, BP, RP, RVS1, RVS2, RVS3;

    /** AF strip from its zero-based AF index (0 = AF1). */
    public static CCD_STRIP getAfStrip(int afIndex) {
        if (afIndex < 0 || afIndex > 8) {
            throw new IllegalArgumentException("No AF strip index " + afIndex);
        }
        return values()[AF1.ordinal() + afIndex];
    }

    /** Strip from its number 1..17; null for 0 (instrument-wide records carry strip 0). */
    public static CCD_STRIP getCcdStrip(int stripNumber) {
        if (stripNumber == 0) {
            return null;
        }
        if (stripNumber < 1 || stripNumber > values().length) {
            throw new IllegalArgumentException("No CCD strip number " + stripNumber);
        }
        return values()[stripNumber - 1];
    }

    /** Sky mapper strip of a telescope: FOV1 (and its virtual objects, FOV3) -> SM1, FOV2 (FOV4) -> SM2. */
    public static CCD_STRIP getSmStrip(FOV fov) {
        return fov.getSmCcdStrip();
    }

    /** Zero-based AF index (AF1 = 0 ... AF9 = 8), -1 for other strips. */
    public int getAfIndex() {
        return isAf() ? ordinal() - AF1.ordinal() : -1;
    }

    public byte getCcdStripNumber() {
        return (byte) (ordinal() + 1);
    }

    /** Instrument of this strip in the given row; null where the row has no CCD in this strip. */
    public INSTRUMENT getInstrument(CCD_ROW row) {
        switch (this) {
        case BAM_WFS:
            return row.hasBamStrips() ? INSTRUMENT.BAM : row == CCD_ROW.ROW5 ? INSTRUMENT.WFS : null;
        case SM1:
            return INSTRUMENT.SM1;
        case SM2:
            return INSTRUMENT.SM2;
        case AF9_WFS:
            return row == CCD_ROW.ROW4 ? INSTRUMENT.WFS : INSTRUMENT.AF;
        case BP:
            return INSTRUMENT.BP;
        case RP:
            return INSTRUMENT.RP;
        case RVS1:
        case RVS2:
        case RVS3:
            return row.hasRvsStrips() ? INSTRUMENT.RVS : null;
        default:
            return INSTRUMENT.AF;
        }
    }

    public String getLeftName() {
        return name();
    }

    /** Index into the SM + AF arrays of astrometric records: SM = 0, AF1 = 1 ... AF9 = 9; -1 for other strips. */
    public int getSmAfIndex() {
        return isSm() ? 0 : isAf() ? getAfIndex() + 1 : -1;
    }

    public boolean isAf() {
        return ordinal() >= AF1.ordinal() && ordinal() <= AF9_WFS.ordinal();
    }

    public boolean isAf1() {
        return this == AF1;
    }

    /** AF2 to AF9. */
    public boolean isAf29() {
        return isAf() && this != AF1;
    }

    public boolean isBam() {
        return this == BAM_WFS;
    }

    public boolean isBp() {
        return this == BP;
    }

    public boolean isRp() {
        return this == RP;
    }

    public boolean isRvs() {
        return this == RVS1 || this == RVS2 || this == RVS3;
    }

    public boolean isSm() {
        return this == SM1 || this == SM2;
    }

    public boolean isSm1() {
        return this == SM1;
    }

    public boolean isSm2() {
        return this == SM2;
    }

    public boolean isSmOrAf() {
        return isSm() || isAf();
    }

    /** True for the strips that hold a wave-front sensor in some row (BAM_WFS in row 5, AF9_WFS in row 4). */
    public boolean isWfs() {
        return this == BAM_WFS || this == AF9_WFS;
    }

    public boolean isXp() {
        return this == BP || this == RP;
    }
}
