/*
 * Maps each focal-plane CCD, identified by a row and a strip, to one enum constant, and maps a row
 * and strip pair back to that constant. Each constant stores its pair when it is built. A static
 * initializer then fills a lookup table by hand. That table is filled after all constants exist,
 * so `of` can read it directly from then on. Pairs with no CCD give null, not an exception.
 */
package gaia.cu5.caltools.infra.dataset;

import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;

/**
 * 106 constants in all: rows 1 and 2 have 14, row 3 has 13, rows 4, 6 and 7 have 16, and row 5 has
 * 17.
 */
public enum Device {

    /**
     * Rows 1 and 2 each have a BAM_WFS device. Row 3 has none, and row 5 uses that strip for
     * ROW5_WFS instead.
     */
    ROW1_BAM(CCD_ROW.ROW1, CCD_STRIP.BAM_WFS),
    ROW1_SM1(CCD_ROW.ROW1, CCD_STRIP.SM1),
    ROW1_SM2(CCD_ROW.ROW1, CCD_STRIP.SM2),
    ROW1_AF1(CCD_ROW.ROW1, CCD_STRIP.AF1),
    ROW1_AF2(CCD_ROW.ROW1, CCD_STRIP.AF2),
    ROW1_AF3(CCD_ROW.ROW1, CCD_STRIP.AF3),
    ROW1_AF4(CCD_ROW.ROW1, CCD_STRIP.AF4),
    ROW1_AF5(CCD_ROW.ROW1, CCD_STRIP.AF5),
    ROW1_AF6(CCD_ROW.ROW1, CCD_STRIP.AF6),
    ROW1_AF7(CCD_ROW.ROW1, CCD_STRIP.AF7),
    ROW1_AF8(CCD_ROW.ROW1, CCD_STRIP.AF8),
    ROW1_AF9(CCD_ROW.ROW1, CCD_STRIP.AF9_WFS),
    ROW1_BP(CCD_ROW.ROW1, CCD_STRIP.BP),
    ROW1_RP(CCD_ROW.ROW1, CCD_STRIP.RP),

    ROW2_BAM(CCD_ROW.ROW2, CCD_STRIP.BAM_WFS),
    ROW2_SM1(CCD_ROW.ROW2, CCD_STRIP.SM1),
    ROW2_SM2(CCD_ROW.ROW2, CCD_STRIP.SM2),
    ROW2_AF1(CCD_ROW.ROW2, CCD_STRIP.AF1),
    ROW2_AF2(CCD_ROW.ROW2, CCD_STRIP.AF2),
    ROW2_AF3(CCD_ROW.ROW2, CCD_STRIP.AF3),
    ROW2_AF4(CCD_ROW.ROW2, CCD_STRIP.AF4),
    ROW2_AF5(CCD_ROW.ROW2, CCD_STRIP.AF5),
    ROW2_AF6(CCD_ROW.ROW2, CCD_STRIP.AF6),
    ROW2_AF7(CCD_ROW.ROW2, CCD_STRIP.AF7),
    ROW2_AF8(CCD_ROW.ROW2, CCD_STRIP.AF8),
    ROW2_AF9(CCD_ROW.ROW2, CCD_STRIP.AF9_WFS),
    ROW2_BP(CCD_ROW.ROW2, CCD_STRIP.BP),
    ROW2_RP(CCD_ROW.ROW2, CCD_STRIP.RP),

    /**
     * Rows 3 to 7 have no BAM constant, so `of(ROW3, BAM_WFS)` finds null.
     */
    ROW3_SM1(CCD_ROW.ROW3, CCD_STRIP.SM1),
    ROW3_SM2(CCD_ROW.ROW3, CCD_STRIP.SM2),
    ROW3_AF1(CCD_ROW.ROW3, CCD_STRIP.AF1),
    ROW3_AF2(CCD_ROW.ROW3, CCD_STRIP.AF2),
    ROW3_AF3(CCD_ROW.ROW3, CCD_STRIP.AF3),
    ROW3_AF4(CCD_ROW.ROW3, CCD_STRIP.AF4),
    ROW3_AF5(CCD_ROW.ROW3, CCD_STRIP.AF5),
    ROW3_AF6(CCD_ROW.ROW3, CCD_STRIP.AF6),
    ROW3_AF7(CCD_ROW.ROW3, CCD_STRIP.AF7),
    ROW3_AF8(CCD_ROW.ROW3, CCD_STRIP.AF8),
    ROW3_AF9(CCD_ROW.ROW3, CCD_STRIP.AF9_WFS),
    ROW3_BP(CCD_ROW.ROW3, CCD_STRIP.BP),
    ROW3_RP(CCD_ROW.ROW3, CCD_STRIP.RP),

    ROW4_SM1(CCD_ROW.ROW4, CCD_STRIP.SM1),
    ROW4_SM2(CCD_ROW.ROW4, CCD_STRIP.SM2),
    ROW4_AF1(CCD_ROW.ROW4, CCD_STRIP.AF1),
    ROW4_AF2(CCD_ROW.ROW4, CCD_STRIP.AF2),
    ROW4_AF3(CCD_ROW.ROW4, CCD_STRIP.AF3),
    ROW4_AF4(CCD_ROW.ROW4, CCD_STRIP.AF4),
    ROW4_AF5(CCD_ROW.ROW4, CCD_STRIP.AF5),
    ROW4_AF6(CCD_ROW.ROW4, CCD_STRIP.AF6),
    ROW4_AF7(CCD_ROW.ROW4, CCD_STRIP.AF7),
    ROW4_AF8(CCD_ROW.ROW4, CCD_STRIP.AF8),
    /**
     * The AF9_WFS strip on row 4 is named ROW4_WFS, not ROW4_AF9. Callers that build names from
     * the row and strip will not find it by the AF9 pattern.
     */
    ROW4_WFS(CCD_ROW.ROW4, CCD_STRIP.AF9_WFS),
    ROW4_BP(CCD_ROW.ROW4, CCD_STRIP.BP),
    ROW4_RP(CCD_ROW.ROW4, CCD_STRIP.RP),
    ROW4_RVS1(CCD_ROW.ROW4, CCD_STRIP.RVS1),
    ROW4_RVS2(CCD_ROW.ROW4, CCD_STRIP.RVS2),
    ROW4_RVS3(CCD_ROW.ROW4, CCD_STRIP.RVS3),

    /**
     * The BAM_WFS strip on row 5 is named ROW5_WFS. `of(ROW5, BAM_WFS)` reads entry [4][0] and
     * returns it.
     */
    ROW5_WFS(CCD_ROW.ROW5, CCD_STRIP.BAM_WFS),
    ROW5_SM1(CCD_ROW.ROW5, CCD_STRIP.SM1),
    ROW5_SM2(CCD_ROW.ROW5, CCD_STRIP.SM2),
    ROW5_AF1(CCD_ROW.ROW5, CCD_STRIP.AF1),
    ROW5_AF2(CCD_ROW.ROW5, CCD_STRIP.AF2),
    ROW5_AF3(CCD_ROW.ROW5, CCD_STRIP.AF3),
    ROW5_AF4(CCD_ROW.ROW5, CCD_STRIP.AF4),
    ROW5_AF5(CCD_ROW.ROW5, CCD_STRIP.AF5),
    ROW5_AF6(CCD_ROW.ROW5, CCD_STRIP.AF6),
    ROW5_AF7(CCD_ROW.ROW5, CCD_STRIP.AF7),
    ROW5_AF8(CCD_ROW.ROW5, CCD_STRIP.AF8),
    ROW5_AF9(CCD_ROW.ROW5, CCD_STRIP.AF9_WFS),
    ROW5_BP(CCD_ROW.ROW5, CCD_STRIP.BP),
    ROW5_RP(CCD_ROW.ROW5, CCD_STRIP.RP),
    ROW5_RVS1(CCD_ROW.ROW5, CCD_STRIP.RVS1),
    ROW5_RVS2(CCD_ROW.ROW5, CCD_STRIP.RVS2),
    ROW5_RVS3(CCD_ROW.ROW5, CCD_STRIP.RVS3),

    ROW6_SM1(CCD_ROW.ROW6, CCD_STRIP.SM1),
    ROW6_SM2(CCD_ROW.ROW6, CCD_STRIP.SM2),
    ROW6_AF1(CCD_ROW.ROW6, CCD_STRIP.AF1),
    ROW6_AF2(CCD_ROW.ROW6, CCD_STRIP.AF2),
    ROW6_AF3(CCD_ROW.ROW6, CCD_STRIP.AF3),
    ROW6_AF4(CCD_ROW.ROW6, CCD_STRIP.AF4),
    ROW6_AF5(CCD_ROW.ROW6, CCD_STRIP.AF5),
    ROW6_AF6(CCD_ROW.ROW6, CCD_STRIP.AF6),
    ROW6_AF7(CCD_ROW.ROW6, CCD_STRIP.AF7),
    ROW6_AF8(CCD_ROW.ROW6, CCD_STRIP.AF8),
    ROW6_AF9(CCD_ROW.ROW6, CCD_STRIP.AF9_WFS),
    ROW6_BP(CCD_ROW.ROW6, CCD_STRIP.BP),
    ROW6_RP(CCD_ROW.ROW6, CCD_STRIP.RP),
    ROW6_RVS1(CCD_ROW.ROW6, CCD_STRIP.RVS1),
    ROW6_RVS2(CCD_ROW.ROW6, CCD_STRIP.RVS2),
    ROW6_RVS3(CCD_ROW.ROW6, CCD_STRIP.RVS3),

    ROW7_SM1(CCD_ROW.ROW7, CCD_STRIP.SM1),
    ROW7_SM2(CCD_ROW.ROW7, CCD_STRIP.SM2),
    ROW7_AF1(CCD_ROW.ROW7, CCD_STRIP.AF1),
    ROW7_AF2(CCD_ROW.ROW7, CCD_STRIP.AF2),
    ROW7_AF3(CCD_ROW.ROW7, CCD_STRIP.AF3),
    ROW7_AF4(CCD_ROW.ROW7, CCD_STRIP.AF4),
    ROW7_AF5(CCD_ROW.ROW7, CCD_STRIP.AF5),
    ROW7_AF6(CCD_ROW.ROW7, CCD_STRIP.AF6),
    ROW7_AF7(CCD_ROW.ROW7, CCD_STRIP.AF7),
    ROW7_AF8(CCD_ROW.ROW7, CCD_STRIP.AF8),
    ROW7_AF9(CCD_ROW.ROW7, CCD_STRIP.AF9_WFS),
    ROW7_BP(CCD_ROW.ROW7, CCD_STRIP.BP),
    ROW7_RP(CCD_ROW.ROW7, CCD_STRIP.RP),
    ROW7_RVS1(CCD_ROW.ROW7, CCD_STRIP.RVS1),
    ROW7_RVS2(CCD_ROW.ROW7, CCD_STRIP.RVS2),
    ROW7_RVS3(CCD_ROW.ROW7, CCD_STRIP.RVS3);

    /**
     * Set once in the constructor and never reassigned, so each constant keeps the pair it was
     * declared with.
     */
    private CCD_ROW ccdRow;
    private CCD_STRIP ccdStrip;

    // Indexed by row ordinal, then strip ordinal; null where no CCD exists
    private static Device[][] devicesByStripRow = new Device[CCD_ROW.values().length][CCD_STRIP.values().length];

    static {
        // Every row is replaced by a 17-entry array, so the sizes from `values()` on the line
        // above have no effect. Position k must hold the device whose strip has ordinal k. The
        // order is BAM_WFS, SM1, SM2, AF1 to AF8, AF9_WFS, BP, RP, RVS1 to RVS3. A new constant
        // must be added here as well as above, or `of` will not return it.
        devicesByStripRow[0] = new Device[] { ROW1_BAM, ROW1_SM1, ROW1_SM2, ROW1_AF1, ROW1_AF2, ROW1_AF3, ROW1_AF4,
                ROW1_AF5, ROW1_AF6, ROW1_AF7, ROW1_AF8, ROW1_AF9, ROW1_BP, ROW1_RP, null, null, null };
        devicesByStripRow[1] = new Device[] { ROW2_BAM, ROW2_SM1, ROW2_SM2, ROW2_AF1, ROW2_AF2, ROW2_AF3, ROW2_AF4,
                ROW2_AF5, ROW2_AF6, ROW2_AF7, ROW2_AF8, ROW2_AF9, ROW2_BP, ROW2_RP, null, null, null };
        // A null at position 0 keeps the AF9 and later entries at the same strip ordinals as in
        // rows 1 and 2.
        devicesByStripRow[2] = new Device[] { null, ROW3_SM1, ROW3_SM2, ROW3_AF1, ROW3_AF2, ROW3_AF3, ROW3_AF4,
                ROW3_AF5, ROW3_AF6, ROW3_AF7, ROW3_AF8, ROW3_AF9, ROW3_BP, ROW3_RP, null, null, null };
        // Row 4 is the first row with entries at positions 14 to 16, so RVS strips exist only from
        // row 4 on.
        devicesByStripRow[3] = new Device[] { null, ROW4_SM1, ROW4_SM2, ROW4_AF1, ROW4_AF2, ROW4_AF3, ROW4_AF4,
                ROW4_AF5, ROW4_AF6, ROW4_AF7, ROW4_AF8, ROW4_WFS, ROW4_BP, ROW4_RP, ROW4_RVS1, ROW4_RVS2, ROW4_RVS3 };
        devicesByStripRow[4] = new Device[] { ROW5_WFS, ROW5_SM1, ROW5_SM2, ROW5_AF1, ROW5_AF2, ROW5_AF3, ROW5_AF4,
                ROW5_AF5, ROW5_AF6, ROW5_AF7, ROW5_AF8, ROW5_AF9, ROW5_BP, ROW5_RP, ROW5_RVS1, ROW5_RVS2, ROW5_RVS3 };
        devicesByStripRow[5] = new Device[] { null, ROW6_SM1, ROW6_SM2, ROW6_AF1, ROW6_AF2, ROW6_AF3, ROW6_AF4,
                ROW6_AF5, ROW6_AF6, ROW6_AF7, ROW6_AF8, ROW6_AF9, ROW6_BP, ROW6_RP, ROW6_RVS1, ROW6_RVS2, ROW6_RVS3 };
        devicesByStripRow[6] = new Device[] { null, ROW7_SM1, ROW7_SM2, ROW7_AF1, ROW7_AF2, ROW7_AF3, ROW7_AF4,
                ROW7_AF5, ROW7_AF6, ROW7_AF7, ROW7_AF8, ROW7_AF9, ROW7_BP, ROW7_RP, ROW7_RVS1, ROW7_RVS2, ROW7_RVS3 };
    }

    /**
     * Enum constructors run only during class initialization, once per constant and before the
     * static block.
     */
    Device( final CCD_ROW cRow, final CCD_STRIP cStrip ) {
        ccdRow = cRow;
        ccdStrip = cStrip;
    }

    /**
     * Works in constant time with no search. A null row or strip throws NullPointerException when
     * `ordinal()` is called on it.
     */
    public static Device of(final CCD_ROW ccdRow, final CCD_STRIP ccdStrip) {
        // Example: `of(ROW4, AF9_WFS)` reads [3][11] and returns ROW4_WFS. `of(ROW1, RVS1)` reads
        // [0][14] and returns null, so callers must handle null.
        return devicesByStripRow[ccdRow.ordinal()][ccdStrip.ordinal()];
    }

    /**
     * Lets callers go from a constant back to its row, the reverse of `of`. For example,
     * `getCcdRow()` on `of(r, s)` returns r whenever `of` did not return null.
     */
    public CCD_ROW getCcdRow() {
        return ccdRow;
    }

    public CCD_STRIP getCcdStrip() {
        return ccdStrip;
    }

}
