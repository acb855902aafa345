package gaia.cu5.caltools.bias.status;

/**
 * Represents the methods available for bias mitigation on the FPA.
 * <p>
 * Numbering as returned by {@link #getMitigationTypeNumber()}:
 * <ul>
 * <li>1=PRESCAN</li>
 * <li>2=PRESCAN_AND_PARTIAL_NON_UNIFORMITY</li>
 * <li>3=PRESCAN_AND_FULL_NON_UNIFORMITY</li>
 * </ul>
 */
public enum BiasMitigationType {
    /**
     * The observation uses the prescan only.
     */
    PRESCAN,
    /**
     * Both the prescan and the PemNu are used as bias mitigation method for
     * part of the pixels.
     */
    PRESCAN_AND_PARTIAL_NON_UNIFORMITY,
    /**
     * Both the prescan and the PemNu are used as bias mitigation method for all
     * the pixels.
     */
    PRESCAN_AND_FULL_NON_UNIFORMITY;

    /**
     * Returns the integer number of the enum based from 1
     * 
     * @return
     */
    public int getMitigationTypeNumber() {

        // Numbering depends on declaration order, so reordering or inserting constants changes
        // every stored number; PRESCAN maps to 1.
        return this.ordinal() + 1;

    }

    /**
     * Returns an enum according to the the input int
     * 
     * @param type
     *            number starting from 1
     * @return
     */
    public static BiasMitigationType getMitigationType(final int type) {

        // Valid input is 1 to values().length; 0, negatives or larger numbers throw
        // ArrayIndexOutOfBoundsException.
        return values()[type - 1];

    }

    /**
     * @return true if, and only if, the mode contains the PemNu
     *
     */
    public boolean modeSupportsPemNu() {
        // Ordinal 0 is PRESCAN, so every later constant counts as using the PemNu.
        return this.ordinal() > 0;
    }

    /**
     * @return true if, and only if, the mode contains a partial PemNu
     *
     */
    public boolean modeSupportsPartialPemNu() {
        return this.ordinal() == 1;
    }

    /**
     * @return true if, and only if, the mode contains a full PemNu
     *
     */
    public boolean modeSupportsFullPemNu() {
        return this.ordinal() == 2;
    }

    /**
     * @return true if, and only if, the mode is set to both prescan and pemnu,
     *         whether as full or partial.
     *
     */
    public boolean modeSupportsPreScanAndPemNu() {
        // Equivalent to modeSupportsPemNu while only three constants exist; a new constant would
        // make them differ.
        return this.ordinal() == 1 || this.ordinal() == 2;
    }

}
