/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.tools.satellite.definitions;

public enum CCD_GATE {
    NOGATE, GATE1, GATE2, GATE3, GATE4, GATE5, GATE6, GATE7, GATE8, GATE9, GATE10, GATE11, GATE12;
    public static CCD_GATE get(int p0) {
        throw new UnsupportedOperationException("not yet");
    }
    public static CCD_GATE getCcdGate(int p0) {
        throw new UnsupportedOperationException("not yet");
    }
    public double getFiducialLine() {
        throw new UnsupportedOperationException("not yet");
    }
    public double getFiducialLineAsNanoSecs() {
        throw new UnsupportedOperationException("not yet");
    }
    public int getGateLength() {
        throw new UnsupportedOperationException("not yet");
    }
    public byte getGateNumber() {
        throw new UnsupportedOperationException("not yet");
    }
    public double getIntegrationTimeAsSecs() {
        throw new UnsupportedOperationException("not yet");
    }
}
