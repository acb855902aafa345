/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.mdb.cu3.idt.raw.dm;

import gaia.cu1.tools.dm.GaiaRoot;

public interface GateInfoAstro extends GaiaRoot {
    byte[] getAf1Gate();
    byte[] getAf2Gate();
    byte[] getAf3Gate();
    byte[] getAf4Gate();
    byte[] getAf5Gate();
    byte[] getAf6Gate();
    byte[] getAf7Gate();
    byte[] getAf8Gate();
    byte[] getAf9Gate();
    long getTransitId();
}
