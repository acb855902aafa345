/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.mdb.cu3.fl.dm;

import gaia.cu1.tools.dm.GaiaRoot;

public interface GsConfigParam extends GaiaRoot {
    String getName();
    String getValue();
}
