/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.tools.satellite.coordtrafo;

import gaia.cu1.tools.exception.GaiaException;

/** A source crossing the fiducial line of a gate of a CCD: time, CCD row and AC pixel coordinate mu. */
public interface WrsEvent {
    byte getCcdRowNumber();
    double getMu();
    long getObmt();
    /** The field angles of the event; GaiaException for a position off the CCD. */
    SrsEvent toSrs() throws GaiaException;
}
