/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.tools.satellite.coordtrafo;

import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.satellite.attitude.impl.numerical.CombinedAttitudeDataServer;
import gaia.cu1.tools.satellite.coordtrafo.impl.WrsEventImpl;
import gaia.cu1.tools.satellite.definitions.FOV;

/**
 * Entry to the coordinate transformations between the window (WRS: time, CCD, gate and AC pixel), scanning
 * (SRS: field angles eta, zeta of a telescope) and spin (CoMRS: direction in the frame turning with the nominal
 * spin) reference systems, with the nominal focal-plane layout and the attitude set here (the nominal scanning law
 * over all times when none is set).
 */
public class GaiaCoordinateCentral implements java.io.Serializable {

    private static final long serialVersionUID = 1L;
    private static final GaiaCoordinateCentral INSTANCE = new GaiaCoordinateCentral();

    private CombinedAttitudeDataServer attitudeDataServer =
        new CombinedAttitudeDataServer(false, Long.MIN_VALUE, Long.MAX_VALUE);

    public static GaiaCoordinateCentral get() {
        return INSTANCE;
    }

    /**
     * Event of a source crossing the fiducial line of a gate of a CCD at an OBMT [ns], at AC pixel mu.
     *
     * @param stripIndex zero-based strip index (strip number minus one)
     */
    public WrsEvent getWrsEvent(long obmt, FOV fov, byte ccdRow, byte stripIndex, byte gate, double mu, byte gClass,
        double gMag, double nuEff, boolean flag, double acRate, double srcCiDist, short ccdProcFlags)
        throws GaiaException {
        return new WrsEventImpl(obmt, fov, ccdRow, stripIndex, gate, mu, gClass, gMag, nuEff, flag, acRate,
            srcCiDist, ccdProcFlags, this);
    }

    public synchronized void setAttitudeDataServer(CombinedAttitudeDataServer server) {
        this.attitudeDataServer = server;
    }

    /** The attitude in use. */
    public synchronized CombinedAttitudeDataServer getAttitudeDataServer() {
        return attitudeDataServer;
    }
}
