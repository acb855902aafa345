/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.tools.satellite.coordtrafo.impl;

import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.satellite.coordtrafo.GaiaCoordinateCentral;
import gaia.cu1.tools.satellite.coordtrafo.SrsEvent;
import gaia.cu1.tools.satellite.coordtrafo.WrsEvent;
import gaia.cu1.tools.satellite.definitions.CCD_GATE;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.FOV;

/** A source crossing the fiducial line of a gate of a CCD at an OBMT [ns], at AC pixel mu. */
public class WrsEventImpl implements WrsEvent, java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private final long obmt;
    private final FOV fov;
    private final byte ccdRowNumber;
    private final byte stripIndex;
    private final byte gate;
    private final double mu;
    private final double acRate;
    private final GaiaCoordinateCentral gcc;

    /**
     * @param stripIndex zero-based strip index (strip number minus one)
     * @param acRate AC motion of the image [pixels/s], used when the event is carried to other times
     */
    public WrsEventImpl(long obmt, FOV fov, byte ccdRowNumber, byte stripIndex, byte gate, double mu, byte gClass,
        double gMag, double nuEff, boolean flag, double acRate, double srcCiDist, short ccdProcFlags,
        GaiaCoordinateCentral gcc) {
        this.obmt = obmt;
        this.fov = fov;
        this.ccdRowNumber = ccdRowNumber;
        this.stripIndex = stripIndex;
        this.gate = gate;
        this.mu = mu;
        this.acRate = acRate;
        this.gcc = gcc;
    }

    public byte getCcdRowNumber() {
        return ccdRowNumber;
    }

    public double getMu() {
        return mu;
    }

    public long getObmt() {
        return obmt;
    }

    public SrsEvent toSrs() throws GaiaException {
        if (!(mu >= 0 && mu <= FocalPlane.MU_MAX)) {
            throw new GaiaException("AC position " + mu + " is off the CCD (0.." + FocalPlane.MU_MAX + ")");
        }
        CCD_ROW row;
        CCD_GATE ccdGate;
        try {
            row = CCD_ROW.getCcdRow(ccdRowNumber);
            ccdGate = CCD_GATE.getCcdGate(gate);
        } catch (IllegalArgumentException e) {
            throw new GaiaException("Invalid WRS event: " + e.getMessage(), e);
        }
        double eta = FocalPlane.etaFiducial(row, FocalPlane.strip(stripIndex), ccdGate, obmt);
        return new SrsEventImpl(obmt, fov, eta, FocalPlane.zeta(row, mu), acRate, gcc);
    }
}
