/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.mdb.cdb.vpu.parameters.dmimpl;

import gaia.cu1.mdb.cdb.vpu.parameters.dm.VpuMode;
import gaia.cu1.mdb.cdb.vpu.parameters.dmimpl.VpuParameterImpl;

/** Operating mode of the VPU. */
public class VpuModeImpl extends VpuParameterImpl implements VpuMode {
    private static final long serialVersionUID = 1L;
    private byte mode;
    public void setMode(byte mode) {
        this.mode = mode;
    }
}
