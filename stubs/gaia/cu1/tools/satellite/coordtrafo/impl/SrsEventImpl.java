/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.tools.satellite.coordtrafo.impl;

import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.satellite.coordtrafo.ComrsEvent;
import gaia.cu1.tools.satellite.coordtrafo.GaiaCoordinateCentral;
import gaia.cu1.tools.satellite.coordtrafo.SrsEvent;
import gaia.cu1.tools.satellite.definitions.FOV;

/** Field angles [rad] of a source in a telescope at an OBMT [ns]. */
public class SrsEventImpl implements SrsEvent, java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private final long obmt;
    private final FOV fov;
    private final double eta;
    private final double zeta;
    private final double acRate;
    private final GaiaCoordinateCentral gcc;

    public SrsEventImpl(long obmt, FOV fov, double eta, double zeta, double acRate, GaiaCoordinateCentral gcc) {
        this.obmt = obmt;
        this.fov = fov;
        this.eta = eta;
        this.zeta = zeta;
        this.acRate = acRate;
        this.gcc = gcc;
    }

    public double getEta() {
        return eta;
    }

    public double getZeta() {
        return zeta;
    }

    /** Direction in the spin frame: spin phase plus the telescope offset plus eta, and zeta across. */
    public ComrsEvent toComrs() throws GaiaException {
        double phi = gcc.getAttitudeDataServer().getSpinPhase(obmt) + FocalPlane.fovOffset(fov) + eta;
        return new ComrsEventImpl(phi, zeta, obmt, acRate, gcc);
    }
}
