/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.mdb.cdb.vpu.parameters.algorithmsparameters.commonalgoparamsforallmodes.dmimpl;

import gaia.cu1.mdb.cdb.vpu.parameters.algorithmsparameters.commonalgoparamsforallmodes.dm.Af29DoActiveCentring;
import gaia.cu1.mdb.cdb.vpu.parameters.dmimpl.VpuParameterImpl;

/** Whether the AF2-AF9 windows are actively centred. */
public class Af29DoActiveCentringImpl extends VpuParameterImpl implements Af29DoActiveCentring {
    private static final long serialVersionUID = 1L;
    private boolean doActiveCentring;
    public void setDoActiveCentring(boolean doActiveCentring) {
        this.doActiveCentring = doActiveCentring;
    }
}
