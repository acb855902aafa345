/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.tools.satellite.definitions;

import java.util.List;

public enum INSTRUMENT {
    SM1, SM2, AF, BP, RP, RVS, BAM, WFS;
    public static INSTRUMENT getInstrument(byte p0) {
        throw new UnsupportedOperationException("not yet");
    }
    public static INSTRUMENT getInstrument(CCD_ROW p0, CCD_STRIP p1) {
        throw new UnsupportedOperationException("not yet");
    }
    public byte getCcdStripIndex(CCD_STRIP p0) {
        throw new UnsupportedOperationException("not yet");
    }
    public List<CCD_STRIP> getCcdStrips(CCD_ROW p0) {
        throw new UnsupportedOperationException("not yet");
    }
    public byte getInstrumentNumber() {
        throw new UnsupportedOperationException("not yet");
    }
}
