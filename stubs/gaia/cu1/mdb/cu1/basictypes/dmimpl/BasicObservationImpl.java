/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.mdb.cu1.basictypes.dmimpl;

import gaia.cu1.mdb.cu1.basictypes.dm.BasicObservation;
import gaia.cu1.tools.dmimpl.GaiaRootImpl;

/** Common part of the observations (abstract: BasicObservation itself has no implementation to make). */
public abstract class BasicObservationImpl extends GaiaRootImpl implements BasicObservation {
    private static final long serialVersionUID = 1L;
    private long transitId;
    public long getTransitId() {
        return transitId;
    }
    public void setTransitId(long transitId) {
        this.transitId = transitId;
    }
}
