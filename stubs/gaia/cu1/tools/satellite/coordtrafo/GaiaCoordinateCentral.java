/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.tools.satellite.coordtrafo;

import gaia.cu1.tools.satellite.attitude.impl.numerical.CombinedAttitudeDataServer;
import gaia.cu1.tools.satellite.definitions.FOV;

public class GaiaCoordinateCentral implements java.io.Serializable {
    private CombinedAttitudeDataServer attitudeDataServer;
    public static GaiaCoordinateCentral get() {
        throw new UnsupportedOperationException("not yet");
    }
    public WrsEvent getWrsEvent(long p0, FOV p1, byte p2, byte p3, byte p4, double p5, byte p6, double p7, double p8, boolean p9, double p10, double p11, short p12) {
        throw new UnsupportedOperationException("not yet");
    }
    public void setAttitudeDataServer(CombinedAttitudeDataServer p0) {
        this.attitudeDataServer = p0;
    }
}
