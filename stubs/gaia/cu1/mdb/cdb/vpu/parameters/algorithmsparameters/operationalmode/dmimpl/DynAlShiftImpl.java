/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.mdb.cdb.vpu.parameters.algorithmsparameters.operationalmode.dmimpl;

import gaia.cu1.mdb.cdb.vpu.parameters.algorithmsparameters.operationalmode.dm.DynAlShift;
import gaia.cu1.mdb.cdb.vpu.parameters.dmimpl.VpuParameterImpl;

/** AL shift [TDI] of the BP/RP windows by FOV index, XP strip (BP = 0) and AF1 AC coordinate. */
public class DynAlShiftImpl extends VpuParameterImpl implements DynAlShift {
    private static final long serialVersionUID = 1L;
    private short[][][] dynAlShift;
    public short[][][] getDynAlShift() {
        return dynAlShift;
    }
    public void setDynAlShift(short[][][] dynAlShift) {
        this.dynAlShift = dynAlShift;
    }
}
