/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.mdb.cdb.vpu.paramdatatypes.dmimpl;

import gaia.cu1.mdb.cdb.vpu.paramdatatypes.dm.TDmaFpaPemConfig;
import gaia.cu1.tools.dmimpl.GaiaRootImpl;

/** PEM configuration of one strip: the permanently active gates, bit n-1 for gate n. */
public class TDmaFpaPemConfigImpl extends GaiaRootImpl implements TDmaFpaPemConfig {
    private static final long serialVersionUID = 1L;
    private short gate;
    public short getGate() {
        return gate;
    }
    public void setGate(short gate) {
        this.gate = gate;
    }
}
