/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.mdb.cu3.idt.raw.dmimpl;

import gaia.cu1.mdb.cu3.idt.raw.dm.ObjectLogRVS;

public class ObjectLogRVSImpl implements ObjectLogRVS, java.io.Serializable {
    private static final long serialVersionUID = 1L;
    private long transitId;
    private long solutionId;
    public long getTransitId() {
        return transitId;
    }
    public void setTransitId(long p0) {
        this.transitId = p0;
    }
    public long getSolutionId() {
        return solutionId;
    }
    public void setSolutionId(long p0) {
        this.solutionId = p0;
    }
}
