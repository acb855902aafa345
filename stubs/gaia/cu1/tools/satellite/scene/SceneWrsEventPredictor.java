/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.tools.satellite.scene;

import gaia.cu1.mdb.cu3.idu.dm.Scene;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.satellite.coordtrafo.GaiaCoordinateCentral;
import gaia.cu1.tools.satellite.coordtrafo.WrsEvent;
import gaia.cu1.tools.satellite.definitions.CCD_GATE;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;

public class SceneWrsEventPredictor implements java.io.Serializable {
    private double maxEtaResidual;
    private int maxIterations;
    public WrsEvent getWrsEvent(Scene p0, CCD_STRIP p1, CCD_GATE p2, GaiaCoordinateCentral p3) throws GaiaException {
        throw new UnsupportedOperationException("not yet");
    }
    public void setMaxEtaResidual(double p0) {
        this.maxEtaResidual = p0;
    }
    public void setMaxIterations(int p0) {
        this.maxIterations = p0;
    }
}
