package gaia.cu5.caltools.crb.status;

/**
 * Severity follows declaration order, so a new constant must be placed by how serious it is, since
 * mostSerious compares ordinals.
 */
public enum BackgroundStatus {

    FITTED,

    INTERPOLATION,

    EXTRAPOLATION,

    BAD_VALUE;

    /**
     * Returns the most serious of the status, where later constants are more serious.
     *
     * @param status1 the first status to be compared
     * @param status2 the second status to be compared
     * @param status3 the third status to be compared
     *
     * @return the most severe status
     */
    public static BackgroundStatus mostSerious(BackgroundStatus status1, BackgroundStatus status2,
            BackgroundStatus status3) {
        BackgroundStatus worst = status1;
        // Strict comparison keeps the earlier argument on a tie; null arguments throw rather than
        // being ignored.
        if (status2.ordinal() > worst.ordinal()) {
            worst = status2;
        }

        if (status3.ordinal() > worst.ordinal()) {
            worst = status3;
        }

        return worst;
    }
}
