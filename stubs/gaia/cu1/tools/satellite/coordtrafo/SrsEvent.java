/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.tools.satellite.coordtrafo;

import gaia.cu1.tools.exception.GaiaException;

/** Field angles [rad] of a source in a telescope at a time: eta along scan, zeta across scan. */
public interface SrsEvent {
    double getEta();
    double getZeta();
    ComrsEvent toComrs() throws GaiaException;
}
