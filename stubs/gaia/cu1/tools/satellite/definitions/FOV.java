/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.tools.satellite.definitions;

public enum FOV {
    FOV1, FOV2, FOV4;
    public static final FOV[] MotionFovs = null;
    public static final FOV[] Telescopes = null;
    public static FOV getFov(int p0) {
        throw new UnsupportedOperationException("not yet");
    }
    public static FOV getFovByNumber(int p0) {
        throw new UnsupportedOperationException("not yet");
    }
    public byte getIndex() {
        throw new UnsupportedOperationException("not yet");
    }
    public CCD_STRIP getSmCcdStrip() {
        throw new UnsupportedOperationException("not yet");
    }
    public boolean isFollowingTelescope() {
        throw new UnsupportedOperationException("not yet");
    }
    public boolean isMotion() {
        throw new UnsupportedOperationException("not yet");
    }
    public boolean isNullMotion() {
        throw new UnsupportedOperationException("not yet");
    }
    public boolean isPrecedingTelescope() {
        throw new UnsupportedOperationException("not yet");
    }
}
