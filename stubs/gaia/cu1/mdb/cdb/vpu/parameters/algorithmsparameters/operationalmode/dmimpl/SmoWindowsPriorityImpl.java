/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.mdb.cdb.vpu.parameters.algorithmsparameters.operationalmode.dmimpl;

import gaia.cu1.mdb.cdb.vpu.parameters.algorithmsparameters.operationalmode.dm.SmoWindowsPriority;
import gaia.cu1.mdb.cdb.vpu.parameters.dmimpl.VpuParameterImpl;

/** Priority of the SMO windows. */
public class SmoWindowsPriorityImpl extends VpuParameterImpl implements SmoWindowsPriority {
    private static final long serialVersionUID = 1L;
    private short smoWindowPriority;
    public short getSmoWindowPriority() {
        return smoWindowPriority;
    }
    public void setSmoWindowPriority(short smoWindowPriority) {
        this.smoWindowPriority = smoWindowPriority;
    }
}
