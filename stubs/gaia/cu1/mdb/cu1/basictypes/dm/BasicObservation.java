/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.mdb.cu1.basictypes.dm;

import gaia.cu1.tools.dm.GaiaRoot;

public interface BasicObservation extends GaiaRoot {
    long getTransitId();
    void setTransitId(long transitId);
}
