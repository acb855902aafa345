/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.tools.satellite.coordtrafo.impl;

import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.satellite.attitude.impl.numerical.CombinedAttitudeDataServer;
import gaia.cu1.tools.satellite.coordtrafo.ComrsEvent;
import gaia.cu1.tools.satellite.coordtrafo.GaiaCoordinateCentral;
import gaia.cu1.tools.satellite.coordtrafo.WrsEvent;
import gaia.cu1.tools.satellite.definitions.CCD_GATE;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.FOV;

/**
 * Direction of a source in the spin frame (phi along the scan circle, beta across it [rad]), as seen at a
 * reference OBMT; an AC rate [pixels/s] moves its AC position with time.
 */
public class ComrsEventImpl implements ComrsEvent, java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private final double phi;
    private final double beta;
    private final long refObmt;
    private final double acRate;
    private final GaiaCoordinateCentral gcc;

    public ComrsEventImpl(double phi, double beta, long refObmt, double acRate, GaiaCoordinateCentral gcc) {
        this.phi = phi;
        this.beta = beta;
        this.refObmt = refObmt;
        this.acRate = acRate;
        this.gcc = gcc;
    }

    public WrsEvent toWrs(FOV fov, byte ccdRow, byte stripIndex, byte gate, byte gClass, double gMag, double nuEff,
        boolean flag, double acRate, double srcCiDist, short ccdProcFlags) throws GaiaException {
        CCD_ROW row;
        CCD_GATE ccdGate;
        try {
            row = CCD_ROW.getCcdRow(ccdRow);
            ccdGate = CCD_GATE.getCcdGate(gate);
        } catch (IllegalArgumentException e) {
            throw new GaiaException("Invalid WRS target: " + e.getMessage(), e);
        }
        double eta = FocalPlane.etaFiducial(row, FocalPlane.strip(stripIndex), ccdGate, refObmt);
        // The line of sight through the fiducial line meets the source when the spin phase reaches
        // phi - offset - eta; take the meeting nearest to the reference time.
        double dPhase = phi - FocalPlane.fovOffset(fov) - eta - gcc.getAttitudeDataServer().getSpinPhase(refObmt);
        dPhase = Math.IEEEremainder(dPhase, 2.0 * Math.PI);
        long obmt = refObmt + Math.round(dPhase / CombinedAttitudeDataServer.SPIN_RATE);
        gcc.getAttitudeDataServer().getSpinPhase(obmt); // the attitude must cover the crossing
        double mu = FocalPlane.mu(row, beta) + this.acRate * (obmt - refObmt) * 1e-9;
        return new WrsEventImpl(obmt, fov, ccdRow, stripIndex, gate, mu, gClass, gMag, nuEff, flag, acRate,
            srcCiDist, ccdProcFlags, gcc);
    }
}
