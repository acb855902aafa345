/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.tools.satellite.telemetry;

/**
 * On-board object type of a window, coded on 3 bits of the acquisition flags: a virtual object (code 4, as the
 * project's tests code it) or a calibration faint star (code 5, the other type with bit 2 set in those tests).
 */
public enum SpObjectType {
    CFS(2), VS(4);

    private final int code;

    SpObjectType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
