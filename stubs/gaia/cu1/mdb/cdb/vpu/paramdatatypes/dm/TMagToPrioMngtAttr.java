/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.mdb.cdb.vpu.paramdatatypes.dm;

import gaia.cu1.tools.dm.GaiaRoot;

public interface TMagToPrioMngtAttr extends GaiaRoot {
    byte getSp1Class();
}
