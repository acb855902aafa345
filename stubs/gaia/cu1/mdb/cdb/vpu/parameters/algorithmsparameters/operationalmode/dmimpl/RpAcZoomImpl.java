/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.mdb.cdb.vpu.parameters.algorithmsparameters.operationalmode.dmimpl;

import gaia.cu1.mdb.cdb.vpu.parameters.algorithmsparameters.operationalmode.dm.RpAcZoom;
import gaia.cu1.mdb.cdb.vpu.parameters.dmimpl.VpuParameterImpl;

/** RP AC zoom table by FOV index: the RP AC position for each AC position plus the index shift. */
public class RpAcZoomImpl extends VpuParameterImpl implements RpAcZoom {
    private static final long serialVersionUID = 1L;
    private int[][] rpAcZoom;
    public int[][] getRpAcZoom() {
        return rpAcZoom;
    }
    public void setRpAcZoom(int[][] rpAcZoom) {
        this.rpAcZoom = rpAcZoom;
    }
}
