/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.tools.satellite.phot;

public class CoreFluxConversions implements java.io.Serializable {
    public static double getFlux(double p0, double p1) {
        throw new UnsupportedOperationException("not yet");
    }
    public static double getMagnitude(float p0, double p1) {
        throw new UnsupportedOperationException("not yet");
    }
}
