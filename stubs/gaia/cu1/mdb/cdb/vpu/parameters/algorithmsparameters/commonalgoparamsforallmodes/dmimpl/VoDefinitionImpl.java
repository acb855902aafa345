/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.mdb.cdb.vpu.parameters.algorithmsparameters.commonalgoparamsforallmodes.dmimpl;

import gaia.cu1.mdb.cdb.vpu.parameters.algorithmsparameters.commonalgoparamsforallmodes.dm.VoDefinition;
import gaia.cu1.mdb.cdb.vpu.parameters.dmimpl.VpuParameterImpl;

/** A virtual-object pattern scheduled on a CCD row over [timeStart, timeEnd]; its name is kept by the CDB under the pattern id. */
public class VoDefinitionImpl extends VpuParameterImpl implements VoDefinition {
    private static final long serialVersionUID = 1L;
    private byte ccdRow;
    private long timeEnd;
    private short voPatternId;
    public byte getCcdRow() {
        return ccdRow;
    }
    public void setCcdRow(byte ccdRow) {
        this.ccdRow = ccdRow;
    }
    public long getTimeEnd() {
        return timeEnd;
    }
    public void setTimeEnd(long timeEnd) {
        this.timeEnd = timeEnd;
    }
    public short getVoPatternId() {
        return voPatternId;
    }
    public void setVoPatternId(short voPatternId) {
        this.voPatternId = voPatternId;
    }
}
