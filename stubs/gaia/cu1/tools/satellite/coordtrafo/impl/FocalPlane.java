/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.tools.satellite.coordtrafo.impl;

import gaia.cu1.params.BasicParam;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.satellite.attitude.impl.numerical.CombinedAttitudeDataServer;
import gaia.cu1.tools.satellite.definitions.CCD_GATE;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu1.tools.satellite.definitions.FOV;
import gaia.cu1.tools.util.GaiaFactory;

/**
 * Nominal focal-plane layout. Along scan, the CCD strips lie where the CDB's AL phasing puts them (the scan moves
 * an image one TDI period's worth of angle per TDI period), the field-angle origin at the AF5 serial register, and
 * the fiducial line of a gate its CCD_GATE fiducial line above the register. Across scan, row 4 is centred on
 * zeta = 0 and the rows follow every 0.69/7 deg, AC pixels of 176.8 mas centred on pixel 996.5. The two telescopes
 * look 106.5 deg apart (the basic angle), FOV1 ahead of FOV2.
 */
final class FocalPlane {

    private static final double MAS = Math.PI / 180.0 / 3600.0 / 1000.0;
    /** AL angle of a pixel [rad]. */
    static final double AL_PIXEL = BasicParam.Satellite.CCD_PIXELANGULARAREA_AL_MILLIARCSECOND * MAS;
    /** AC angle of a pixel [rad] (30 um at a 35 m focal length). */
    static final double AC_PIXEL = 176.8 * MAS;
    /** Scan angle of one TDI period [rad]. */
    static final double TDI_ANGLE = CombinedAttitudeDataServer.SPIN_RATE * BasicParam.Satellite.CCD_TDIPERIOD * 1e6;
    static final double ROW_PITCH = Math.toRadians(0.69 / 7.0);
    static final double MU_CENTRE = BasicParam.Satellite.CCD_LIGHTSENSITIVEAREA_AC_ZEROPOINT
        + 0.5 * (BasicParam.Satellite.CCD_LIGHTSENSITIVEAREA_AC_PIXEL - 1);
    static final double MU_MAX = BasicParam.Satellite.CCD_LIGHTSENSITIVEAREA_AC_ZEROPOINT
        + BasicParam.Satellite.CCD_LIGHTSENSITIVEAREA_AC_PIXEL;
    static final double BASIC_ANGLE = Math.toRadians(106.5);

    private FocalPlane() {
    }

    /** Spin-phase offset of a telescope's line of sight [rad]. */
    static double fovOffset(FOV fov) throws GaiaException {
        if (!fov.isMotion()) {
            throw new GaiaException("No telescope for " + fov);
        }
        return fov.isPrecedingTelescope() ? 0.5 * BASIC_ANGLE : -0.5 * BASIC_ANGLE;
    }

    /** AL field angle [rad] of the fiducial line of a gate of a CCD at an OBMT. */
    static double etaFiducial(CCD_ROW row, CCD_STRIP strip, CCD_GATE gate, long obmt) throws GaiaException {
        if (strip.getInstrument(row) == null) {
            throw new GaiaException("No CCD at " + row + " " + strip);
        }
        long phasing = GaiaFactory.getCdbDataManager().getAlPhasingOffset(row, strip, obmt);
        long reference = GaiaFactory.getCdbDataManager().getAlPhasingOffset(row, CCD_STRIP.AF5, obmt);
        return -(phasing - reference) * TDI_ANGLE + gate.getFiducialLine() * AL_PIXEL;
    }

    /** AC field angle [rad] of AC pixel mu of a row. */
    static double zeta(CCD_ROW row, double mu) {
        return (row.ordinal() - CCD_ROW.ROW4.ordinal()) * ROW_PITCH + (mu - MU_CENTRE) * AC_PIXEL;
    }

    /** AC pixel of an AC field angle in a row. */
    static double mu(CCD_ROW row, double zeta) {
        return MU_CENTRE + (zeta - (row.ordinal() - CCD_ROW.ROW4.ordinal()) * ROW_PITCH) / AC_PIXEL;
    }

    static CCD_STRIP strip(byte stripIndex) throws GaiaException {
        CCD_STRIP strip = CCD_STRIP.getCcdStrip(stripIndex + 1);
        if (strip == null) {
            throw new GaiaException("No CCD strip index " + stripIndex);
        }
        return strip;
    }
}
