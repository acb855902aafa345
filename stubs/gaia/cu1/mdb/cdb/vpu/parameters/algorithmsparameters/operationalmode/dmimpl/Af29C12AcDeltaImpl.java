/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.mdb.cdb.vpu.parameters.algorithmsparameters.operationalmode.dmimpl;

import gaia.cu1.mdb.cdb.vpu.parameters.algorithmsparameters.operationalmode.dm.Af29C12AcDelta;
import gaia.cu1.mdb.cdb.vpu.parameters.dmimpl.VpuParameterImpl;

/** AC trims [pixels] of the left and right ends of the AF2-AF9 one-dimensional (class 1 and 2) windows. */
public class Af29C12AcDeltaImpl extends VpuParameterImpl implements Af29C12AcDelta {
    private static final long serialVersionUID = 1L;
    private short[] acDelta;
    public short[] getAcDelta() {
        return acDelta;
    }
    public void setAcDelta(short[] acDelta) {
        this.acDelta = acDelta;
    }
}
