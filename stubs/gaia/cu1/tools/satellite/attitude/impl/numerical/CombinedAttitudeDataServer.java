/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.tools.satellite.attitude.impl.numerical;

import gaia.cu1.tools.exception.GaiaException;

/**
 * Attitude over an OBMT range [ns], from the nominal scanning law: the satellite spins at a constant 60 arcsec/s
 * (one revolution in 6 h), its spin phase zero at OBMT 0. The precession of the spin axis (63 days) is left out,
 * so over the short spans used here sources move along scan only.
 */
public class CombinedAttitudeDataServer implements java.io.Serializable {

    private static final long serialVersionUID = 1L;
    /** Nominal spin rate [rad/ns]. */
    public static final double SPIN_RATE = 2.0 * Math.PI / 2.16e13;

    private final long startObmt;
    private final long endObmt;

    /**
     * @param fitted whether a fitted attitude is wanted (the nominal law serves both)
     * @param startObmt first OBMT [ns] served
     * @param endObmt last OBMT [ns] served
     */
    public CombinedAttitudeDataServer(boolean fitted, long startObmt, long endObmt) {
        if (endObmt < startObmt) {
            throw new IllegalArgumentException("Attitude range ends before it starts: " + startObmt + " > " + endObmt);
        }
        this.startObmt = startObmt;
        this.endObmt = endObmt;
    }

    /** Spin phase [rad, not wrapped] at an OBMT [ns] inside the served range. */
    public double getSpinPhase(long obmt) throws GaiaException {
        if (obmt < startObmt || obmt > endObmt) {
            throw new GaiaException("OBMT " + obmt + " ns is outside the attitude range [" + startObmt + ", "
                + endObmt + "] ns");
        }
        return SPIN_RATE * obmt;
    }
}
