/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.tools.satellite.definitions;

public enum CCD_ROW {
    ROW1, ROW2, ROW3, ROW4, ROW5, ROW6, ROW7;
    public static CCD_ROW getCcdRow(int p0) {
        throw new UnsupportedOperationException("not yet");
    }
    public static CCD_ROW getCcdRow(long p0) {
        throw new UnsupportedOperationException("not yet");
    }
    public static CCD_STRIP[] getNominalSmStrips() {
        throw new UnsupportedOperationException("not yet");
    }
    public static CCD_STRIP getSmStrip(FOV p0) {
        throw new UnsupportedOperationException("not yet");
    }
    public CCD_STRIP[] getAfStrips() {
        throw new UnsupportedOperationException("not yet");
    }
    public int getAfStripsCount() {
        throw new UnsupportedOperationException("not yet");
    }
    public byte getCcdRowNumber() {
        throw new UnsupportedOperationException("not yet");
    }
    public CCD_STRIP[] getXpStrips() {
        throw new UnsupportedOperationException("not yet");
    }
    public boolean hasBamStrips() {
        throw new UnsupportedOperationException("not yet");
    }
    public boolean hasRvsStrips() {
        throw new UnsupportedOperationException("not yet");
    }
}
