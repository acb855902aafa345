/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.mdb.cu3.idu.dm;

import gaia.cu1.tools.dm.GaiaRoot;

public interface Scene extends GaiaRoot {
    byte getFov();
    float getGFlux();
    long getSourceId();
}
