/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.mdb.cdb.vpu.parameters.algorithmsparameters.modedependantparameters.dmimpl;

import gaia.cu1.mdb.cdb.vpu.paramdatatypes.dm.TModeDependantParam;
import gaia.cu1.mdb.cdb.vpu.parameters.algorithmsparameters.modedependantparameters.dm.GModeDependantParam;
import gaia.cu1.mdb.cdb.vpu.parameters.dmimpl.VpuParameterImpl;

/** Mode-dependent parameters (one entry per operating mode). */
public class GModeDependantParamImpl extends VpuParameterImpl implements GModeDependantParam {
    private static final long serialVersionUID = 1L;
    private TModeDependantParam[] gModeDependantParam;
    public TModeDependantParam[] getGModeDependantParam() {
        return gModeDependantParam;
    }
    public void setGModeDependantParam(TModeDependantParam[] gModeDependantParam) {
        this.gModeDependantParam = gModeDependantParam;
    }
}
