package gaia.cu5.caltools.bias.status;

/**
 * Status of the bias records being written by CU5
 */
public enum BiasStatus {
    /** The record was computed with a robust spline fit */
    FITTED,
    /**
     * The record was computed by linear extrapolation before the first robust
     * spline fit we found.
     */
    EXTRAPOLATION_LEFT_EDGE,
    /**
     * The record was computed by linear extrapolation after the last robust
     * spline fit we found.
     */
    EXTRAPOLATION_RIGHT_EDGE,
    /**
     * The record was computed by interpolation between two robust spine fits.
     */
    INTERPOLATION,
    /**
     * The derived value was not accepted, therefore a bad-bias value was
     * returned.
     */
    BAD_VALUE;
}
