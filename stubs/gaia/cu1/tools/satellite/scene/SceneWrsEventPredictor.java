/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.tools.satellite.scene;

import gaia.cu1.mdb.cu3.idu.dm.Scene;
import gaia.cu1.params.BasicParam;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.satellite.coordtrafo.GaiaCoordinateCentral;
import gaia.cu1.tools.satellite.coordtrafo.WrsEvent;
import gaia.cu1.tools.satellite.definitions.CCD_GATE;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu1.tools.satellite.definitions.FOV;

/**
 * Predicts when and where a scene source crosses the fiducial line of a gate of a strip. The source's field
 * angles over time come from the scene record (see {@link Track}): the time at which its along-scan angle equals
 * the fiducial line's is found by Newton iterations on the interpolated track, the row and AC pixel follow from
 * the across-scan angle at that time.
 */
public class SceneWrsEventPredictor implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Field angles [rad] of a scene source in its telescope at a few OBMTs [ns]; a scene record must offer them for
     * its crossings to be predicted.
     */
    public interface Track {
        long[] getTrackObmt();
        double[] getTrackEta();
        double[] getTrackZeta();
    }

    private double maxEtaResidual = 1e-9;
    private int maxIterations = 10;

    public WrsEvent getWrsEvent(Scene source, CCD_STRIP strip, CCD_GATE gate, GaiaCoordinateCentral gcc)
        throws GaiaException {
        if (!(source instanceof Track)) {
            throw new GaiaException("Scene source " + source.getSourceId() + " carries no field-angle track");
        }
        Track track = (Track) source;
        long[] t = track.getTrackObmt();
        double[] eta = track.getTrackEta();
        double[] zeta = track.getTrackZeta();
        if (t == null || eta == null || zeta == null || t.length == 0 || t.length != eta.length
            || t.length != zeta.length) {
            throw new GaiaException("Scene source " + source.getSourceId() + " has an incomplete track");
        }
        FOV fov = FOV.getFov(source.getFov());
        byte stripIndex = (byte) (strip.getCcdStripNumber() - 1);
        double time = t[0];
        CCD_ROW row = null;
        for (int it = 0; it < maxIterations; it++) {
            row = rowAt(gcc, fov, stripIndex, gate, t, zeta, time, source);
            double target = gcc.getWrsEvent(Math.round(time), fov, row.getCcdRowNumber(), stripIndex,
                gate.getGateNumber(), muCentre(), (byte) 0, Double.NaN, Double.NaN, false, 0.0, Double.NaN, (short) 0)
                .toSrs().getEta();
            double residual = interpolate(t, eta, time) - target;
            if (Math.abs(residual) <= maxEtaResidual) {
                double mu = gcc.getWrsEvent(Math.round(time), fov, row.getCcdRowNumber(), stripIndex,
                    gate.getGateNumber(), muCentre(), (byte) 0, Double.NaN, Double.NaN, false, 0.0, Double.NaN,
                    (short) 0).toSrs().getZeta();
                double acPixels = (interpolate(t, zeta, time) - mu) / acPixelAngle(gcc, fov, row, stripIndex, gate,
                    time);
                return gcc.getWrsEvent(Math.round(time), fov, row.getCcdRowNumber(), stripIndex, gate.getGateNumber(),
                    muCentre() + acPixels, (byte) 0, Double.NaN, Double.NaN, false, 0.0, Double.NaN, (short) 0);
            }
            double rate = derivative(t, eta, time);
            if (rate == 0) {
                throw new GaiaException("Scene source " + source.getSourceId() + " does not move along scan");
            }
            time -= residual / rate;
        }
        throw new GaiaException("No crossing of " + strip + " by scene source " + source.getSourceId() + " within "
            + maxIterations + " iterations");
    }

    public void setMaxEtaResidual(double maxEtaResidual) {
        this.maxEtaResidual = maxEtaResidual;
    }

    public void setMaxIterations(int maxIterations) {
        this.maxIterations = maxIterations;
    }

    // Middle of the light-sensitive AC range.
    private static double muCentre() {
        return BasicParam.Satellite.CCD_LIGHTSENSITIVEAREA_AC_ZEROPOINT
            + 0.5 * (BasicParam.Satellite.CCD_LIGHTSENSITIVEAREA_AC_PIXEL - 1);
    }

    // AC angle of one pixel at the CCD, from two positions on it.
    private static double acPixelAngle(GaiaCoordinateCentral gcc, FOV fov, CCD_ROW row, byte stripIndex,
        CCD_GATE gate, double time) throws GaiaException {
        double z0 = gcc.getWrsEvent(Math.round(time), fov, row.getCcdRowNumber(), stripIndex, gate.getGateNumber(),
            muCentre(), (byte) 0, Double.NaN, Double.NaN, false, 0.0, Double.NaN, (short) 0).toSrs().getZeta();
        double z1 = gcc.getWrsEvent(Math.round(time), fov, row.getCcdRowNumber(), stripIndex, gate.getGateNumber(),
            muCentre() + 1, (byte) 0, Double.NaN, Double.NaN, false, 0.0, Double.NaN, (short) 0).toSrs().getZeta();
        return z1 - z0;
    }

    // Row whose AC centre is nearest the source at a time.
    private static CCD_ROW rowAt(GaiaCoordinateCentral gcc, FOV fov, byte stripIndex, CCD_GATE gate, long[] t,
        double[] zeta, double time, Scene source) throws GaiaException {
        double z = interpolate(t, zeta, time);
        CCD_ROW best = null;
        double bestDistance = Double.MAX_VALUE;
        for (CCD_ROW row : CCD_ROW.values()) {
            CCD_STRIP strip = CCD_STRIP.getCcdStrip(stripIndex + 1);
            if (strip.getInstrument(row) == null) {
                continue;
            }
            double centre = gcc.getWrsEvent(Math.round(time), fov, row.getCcdRowNumber(), stripIndex,
                gate.getGateNumber(), muCentre(), (byte) 0, Double.NaN, Double.NaN, false, 0.0, Double.NaN, (short) 0)
                .toSrs().getZeta();
            if (Math.abs(z - centre) < bestDistance) {
                bestDistance = Math.abs(z - centre);
                best = row;
            }
        }
        if (best == null) {
            throw new GaiaException("Scene source " + source.getSourceId() + " meets no CCD of its strip");
        }
        return best;
    }

    // Lagrange interpolation of the track (linear extrapolation beyond one sample).
    private static double interpolate(long[] t, double[] y, double x) {
        if (t.length == 1) {
            return y[0];
        }
        double sum = 0;
        for (int i = 0; i < t.length; i++) {
            double w = 1;
            for (int j = 0; j < t.length; j++) {
                if (j != i) {
                    w *= (x - t[j]) / (t[i] - t[j]);
                }
            }
            sum += w * y[i];
        }
        return sum;
    }

    private static double derivative(long[] t, double[] y, double x) {
        double h = 1e6; // 1 ms
        return (interpolate(t, y, x + h) - interpolate(t, y, x - h)) / (2 * h);
    }
}
