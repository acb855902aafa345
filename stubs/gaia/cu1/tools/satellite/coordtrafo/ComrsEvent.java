/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.tools.satellite.coordtrafo;

import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.satellite.definitions.FOV;

/** Direction of a source in the spin frame; it predicts the source's crossing of any CCD. */
public interface ComrsEvent {
    /**
     * Crossing, nearest in time to this event, of the fiducial line of a gate of a CCD seen through a telescope.
     *
     * @param stripIndex zero-based strip index (strip number minus one)
     */
    WrsEvent toWrs(FOV fov, byte ccdRow, byte stripIndex, byte gate, byte gClass, double gMag, double nuEff,
        boolean flag, double acRate, double srcCiDist, short ccdProcFlags) throws GaiaException;
}
