/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.mdb.cdb.vpu.parameters.algorithmsparameters.commonalgoparamsforallmodes.dmimpl;

import gaia.cu1.mdb.cdb.vpu.parameters.algorithmsparameters.commonalgoparamsforallmodes.dm.Af29ActiveCentringBias;
import gaia.cu1.mdb.cdb.vpu.parameters.dmimpl.VpuParameterImpl;

/** AF2-AF9 active-centring bias [pixels]. */
public class Af29ActiveCentringBiasImpl extends VpuParameterImpl implements Af29ActiveCentringBias {
    private static final long serialVersionUID = 1L;
    private short bias;
    public void setBias(short bias) {
        this.bias = bias;
    }
}
