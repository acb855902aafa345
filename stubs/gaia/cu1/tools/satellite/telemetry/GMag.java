/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.tools.satellite.telemetry;

import gaia.cu1.params.BasicParam;
import gaia.cu1.tools.exception.GaiaException;

/**
 * On-board G magnitude code: 10 bits (0..1023) in steps of 1/16 mag from G = 6 (code 0, the bright limit, given
 * to bright virtual objects) to the faint limit G = 21 at code 240 (given to faint virtual objects).
 */
public class GMag implements java.io.Serializable {

    private static final double G_AT_CODE_0 = 6.0;
    private static final double CODES_PER_MAG = 16.0;
    private static final int MAX_CODE = 1023;

    /** Code of a magnitude; magnitudes beyond the coded range take the nearest code. */
    public static short codeGMagnitude(double gMag) throws GaiaException {
        if (!Double.isFinite(gMag)) {
            throw new GaiaException("Cannot code G magnitude " + gMag);
        }
        long code = Math.round((gMag - G_AT_CODE_0) * CODES_PER_MAG);
        return (short) Math.max(0, Math.min(MAX_CODE, code));
    }

    public static double decodeGMagnitude(short code) {
        return G_AT_CODE_0 + code / CODES_PER_MAG;
    }

    /** Flux [e-/s] of a source of magnitude G with the nominal zero point: 10^(0.4 (ZP - G)). */
    public static double getGFluxWithNominalGpdbZeroPoint(double gMag) {
        return Math.pow(10.0, 0.4 * (BasicParam.Satellite.MAGNITUDE_ZEROPOINT - gMag));
    }
}
