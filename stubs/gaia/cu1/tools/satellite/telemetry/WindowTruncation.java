/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.tools.satellite.telemetry;

public class WindowTruncation implements java.io.Serializable {
    public static byte[] decodeTruncatedSample(byte p0) {
        throw new UnsupportedOperationException("not yet");
    }
    public static boolean isErasedSample(byte p0) {
        throw new UnsupportedOperationException("not yet");
    }
}
