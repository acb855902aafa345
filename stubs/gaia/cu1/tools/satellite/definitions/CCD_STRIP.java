/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.tools.satellite.definitions;

public enum CCD_STRIP {
    BAM_WFS, SM1, SM2, AF1, AF2, AF3, AF4, AF5, AF6, AF7, AF8, AF9_WFS, BP, RP, RVS1, RVS2, RVS3;
    public static CCD_STRIP getAfStrip(int p0) {
        throw new UnsupportedOperationException("not yet");
    }
    public static CCD_STRIP getCcdStrip(int p0) {
        throw new UnsupportedOperationException("not yet");
    }
    public static CCD_STRIP getSmStrip(FOV p0) {
        throw new UnsupportedOperationException("not yet");
    }
    public int getAfIndex() {
        throw new UnsupportedOperationException("not yet");
    }
    public byte getCcdStripNumber() {
        throw new UnsupportedOperationException("not yet");
    }
    public INSTRUMENT getInstrument(CCD_ROW p0) {
        throw new UnsupportedOperationException("not yet");
    }
    public String getLeftName() {
        throw new UnsupportedOperationException("not yet");
    }
    public int getSmAfIndex() {
        throw new UnsupportedOperationException("not yet");
    }
    public boolean isAf() {
        throw new UnsupportedOperationException("not yet");
    }
    public boolean isAf1() {
        throw new UnsupportedOperationException("not yet");
    }
    public boolean isAf29() {
        throw new UnsupportedOperationException("not yet");
    }
    public boolean isBam() {
        throw new UnsupportedOperationException("not yet");
    }
    public boolean isBp() {
        throw new UnsupportedOperationException("not yet");
    }
    public boolean isRp() {
        throw new UnsupportedOperationException("not yet");
    }
    public boolean isRvs() {
        throw new UnsupportedOperationException("not yet");
    }
    public boolean isSm() {
        throw new UnsupportedOperationException("not yet");
    }
    public boolean isSm1() {
        throw new UnsupportedOperationException("not yet");
    }
    public boolean isSm2() {
        throw new UnsupportedOperationException("not yet");
    }
    public boolean isSmOrAf() {
        throw new UnsupportedOperationException("not yet");
    }
    public boolean isWfs() {
        throw new UnsupportedOperationException("not yet");
    }
    public boolean isXp() {
        throw new UnsupportedOperationException("not yet");
    }
}
