/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dmimpl;

import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.DeviceParam03;
import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.DeviceParamStatus;
import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.IntraTdiPhaseAnomalyParam03;

public class DeviceParam03Impl extends DeviceParamImpl implements DeviceParam03 {
    private static final long serialVersionUID = 1L;
    private IntraTdiPhaseAnomalyParam03 intraTdiPhaseAnomaly;
    private DeviceParamStatus status;
    public IntraTdiPhaseAnomalyParam03 getIntraTdiPhaseAnomaly() {
        return intraTdiPhaseAnomaly;
    }
    public DeviceParamStatus getStatus() {
        return status;
    }
    public void setIntraTdiPhaseAnomaly(IntraTdiPhaseAnomalyParam03 intraTdiPhaseAnomaly) {
        this.intraTdiPhaseAnomaly = intraTdiPhaseAnomaly;
    }
    public void setStatus(DeviceParamStatus status) {
        this.status = status;
    }
}
