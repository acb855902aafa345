/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.mdb.cdb.vpu.paramdatatypes.dmimpl;

import gaia.cu1.mdb.cdb.vpu.paramdatatypes.dm.TDmaFpaPemConfig;
import gaia.cu1.mdb.cdb.vpu.paramdatatypes.dm.TMagToPrioMngtAttr;
import gaia.cu1.mdb.cdb.vpu.paramdatatypes.dm.TModeDependantParam;
import gaia.cu1.tools.dmimpl.GaiaRootImpl;

/** Parameters of one operating mode: PEM configuration by strip number, magnitude attributes by FOV index and magnitude code. */
public class TModeDependantParamImpl extends GaiaRootImpl implements TModeDependantParam {
    private static final long serialVersionUID = 1L;
    private TDmaFpaPemConfig[] fpaPemConfig;
    private TMagToPrioMngtAttr[][] magToPrioMngtAttr;
    public TDmaFpaPemConfig[] getFpaPemConfig() {
        return fpaPemConfig;
    }
    public void setFpaPemConfig(TDmaFpaPemConfig[] fpaPemConfig) {
        this.fpaPemConfig = fpaPemConfig;
    }
    public TMagToPrioMngtAttr[][] getMagToPrioMngtAttr() {
        return magToPrioMngtAttr;
    }
    public void setMagToPrioMngtAttr(TMagToPrioMngtAttr[][] magToPrioMngtAttr) {
        this.magToPrioMngtAttr = magToPrioMngtAttr;
    }
}
