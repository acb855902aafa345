/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.mdb.cu3.empiricallsf.dm;

import gaia.cu1.tools.dm.GaiaRoot;

public interface MeanLsf extends GaiaRoot {
    BasisComponent getBasisComponent();
    byte getCcdGate();
    byte getCcdRow();
    byte getCcdStrip();
    byte getFov();
    long getStartTime();
    byte getWinClass();
}
