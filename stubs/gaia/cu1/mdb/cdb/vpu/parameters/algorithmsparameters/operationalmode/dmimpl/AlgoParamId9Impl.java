/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.mdb.cdb.vpu.parameters.algorithmsparameters.operationalmode.dmimpl;

import gaia.cu1.mdb.cdb.vpu.parameters.algorithmsparameters.operationalmode.dm.AlgoParamId9;
import gaia.cu1.mdb.cdb.vpu.parameters.dmimpl.VpuParameterImpl;

/** Operational algorithm parameter 9. */
public class AlgoParamId9Impl extends VpuParameterImpl implements AlgoParamId9 {
    private static final long serialVersionUID = 1L;
    private int value;
    public void setValue(int value) {
        this.value = value;
    }
}
