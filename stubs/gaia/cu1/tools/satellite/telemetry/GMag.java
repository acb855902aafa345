/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.tools.satellite.telemetry;

public class GMag implements java.io.Serializable {
    public static short codeGMagnitude(double p0) {
        throw new UnsupportedOperationException("not yet");
    }
    public static double decodeGMagnitude(short p0) {
        throw new UnsupportedOperationException("not yet");
    }
    public static double getGFluxWithNominalGpdbZeroPoint(double p0) {
        throw new UnsupportedOperationException("not yet");
    }
}
