/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.tools.satellite.attitude.impl.numerical;

public class CombinedAttitudeDataServer implements java.io.Serializable {
    public CombinedAttitudeDataServer(boolean p0, long p1, long p2) {
        // TODO
    }
}
