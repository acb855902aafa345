/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.mdb.cdb.vpu.parameters.algorithmsparameters.commonalgoparamsforallmodes.dmimpl;

import gaia.cu1.mdb.cdb.vpu.parameters.algorithmsparameters.commonalgoparamsforallmodes.dm.AfMagToCcdGate;
import gaia.cu1.mdb.cdb.vpu.parameters.dmimpl.VpuParameterImpl;

/** Gate number by AF strip index, AC zone and on-board magnitude code. */
public class AfMagToCcdGateImpl extends VpuParameterImpl implements AfMagToCcdGate {
    private static final long serialVersionUID = 1L;
    private short[][][] afMagToCcdGate;
    public short[][][] getAfMagToCcdGate() {
        return afMagToCcdGate;
    }
    public void setAfMagToCcdGate(short[][][] afMagToCcdGate) {
        this.afMagToCcdGate = afMagToCcdGate;
    }
}
