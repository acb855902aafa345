/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.mdb.cdb.vpu.parameters.dmimpl;

import gaia.cu1.mdb.cdb.vpu.parameters.dm.VpuParameter;
import gaia.cu1.tools.dmimpl.GaiaRootImpl;

/** Common part of a version of a VPU parameter: the OBMT [ns] from which it applies. */
public abstract class VpuParameterImpl extends GaiaRootImpl implements VpuParameter {
    private static final long serialVersionUID = 1L;
    private long timeStart;
    public long getTimeStart() {
        return timeStart;
    }
    public void setTimeStart(long timeStart) {
        this.timeStart = timeStart;
    }
}
