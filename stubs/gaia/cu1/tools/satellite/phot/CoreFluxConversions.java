/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.tools.satellite.phot;

/** Conversions between magnitude and flux for a photometric zero point: m = ZP - 2.5 log10(F). */
public class CoreFluxConversions implements java.io.Serializable {

    /** Flux [e-/s] of a magnitude: 10^(0.4 (ZP - m)). */
    public static double getFlux(double magnitude, double zeroPoint) {
        return Math.pow(10.0, 0.4 * (zeroPoint - magnitude));
    }

    /** Magnitude of a flux [e-/s]; NaN for a flux that is not positive. */
    public static double getMagnitude(float flux, double zeroPoint) {
        return flux > 0 ? zeroPoint - 2.5 * Math.log10(flux) : Double.NaN;
    }
}
