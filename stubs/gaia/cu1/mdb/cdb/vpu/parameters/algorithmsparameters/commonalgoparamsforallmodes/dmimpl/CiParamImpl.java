/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.mdb.cdb.vpu.parameters.algorithmsparameters.commonalgoparamsforallmodes.dmimpl;

import gaia.cu1.mdb.cdb.vpu.paramdatatypes.dm.TCiParam;
import gaia.cu1.mdb.cdb.vpu.parameters.algorithmsparameters.commonalgoparamsforallmodes.dm.CiParam;
import gaia.cu1.mdb.cdb.vpu.parameters.dmimpl.VpuParameterImpl;

/** Charge-injection parameters of a CCD row, indexed by strip number. */
public class CiParamImpl extends VpuParameterImpl implements CiParam {
    private static final long serialVersionUID = 1L;
    private byte ccdRow;
    private TCiParam[] ciParam;
    private boolean valid;
    public byte getCcdRow() {
        return ccdRow;
    }
    public void setCcdRow(byte ccdRow) {
        this.ccdRow = ccdRow;
    }
    public TCiParam[] getCiParam() {
        return ciParam;
    }
    public void setCiParam(TCiParam[] ciParam) {
        this.ciParam = ciParam;
    }
    public boolean getValid() {
        return valid;
    }
    public void setValid(boolean valid) {
        this.valid = valid;
    }
}
