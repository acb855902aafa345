/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.tools.satellite.telemetry;

public enum SpObjectType {
    CFS, VS;
    public int getCode() {
        throw new UnsupportedOperationException("not yet");
    }
}
