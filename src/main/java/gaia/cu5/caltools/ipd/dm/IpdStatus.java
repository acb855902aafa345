package gaia.cu5.caltools.ipd.dm;

/**
 * Enumerate the state of a window after it has been subjected to IPD.
 * <p>
 *
 */
public enum IpdStatus {

    /**
     * The result has not been approved, hence its state is undefined.
     */
    UNDEFINED,

    /** This window has not gone through any IPD procedures yet. */
    DEFAULT,

    /** Window is empty */
    EMPTY_WINDOW,

    /** Negative initial estimate of fitted flux */
    NEGATIVE_INITIAL_FLUX,

    /** Negative fitted flux if a negative mean will be fitted */
    NEGATIVE_FLUX,

    /** The AL position is invalid. */
    INVALID_AL_POS,

    /** The AC position is invalid. */
    INVALID_AC_POS,

    /** Invalid background estimate. */
    INVALID_BKG,

    /** Invalid PSF/LSF. */
    INVALID_PSF,

    /** Invalid chi2/dof. */
    INVALID_CHI2,

    /** Insufficient data to perform IPD. */
    INSUFFICIENT_DATA,

    /** THe resultant matrix was not positive or semi-positive definite */
    NOT_POSITIVE_DEFINITE,

    /** Maximum number of iteration reached during fitting. */
    MAX_ITER_REACHED,

    /** IPD finished successfully. */
    SUCCESS,

    /** IPD was not attempted. */
    NOT_ATTEMPTED,

    /**
     * Newton-Raphson diverged or maximum number of iterations was reached
     */
    DIVERGENT;

}
