/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.mdb.cu3.idt.raw.dm;

import gaia.cu1.tools.dm.GaiaRoot;

/**
 * Gate of every AL line of the BP and RP windows of a transit with complex gating: each byte holds the gate
 * numbers of two lines, the first in the high nibble (as in {@link GateInfoAstro}).
 */
public interface GateInfoPhoto extends GaiaRoot {
    byte[] getBpGate();
    byte[] getRpGate();
    long getTransitId();
}
