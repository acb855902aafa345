/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.tools.satellite.telemetry;

import gaia.cu1.tools.exception.GaiaException;

public class GClass implements java.io.Serializable {
    public static byte[] decodeGClass(byte p0) throws GaiaException {
        throw new UnsupportedOperationException("not yet");
    }
}
