/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.tools.satellite.sws.impl;

import gaia.cu1.params.BasicParam;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu1.tools.satellite.sws.SwsInfo;

import java.util.Arrays;
import java.util.Objects;

/** Window strategy of a device and window class; two are equal when all their geometry is. */
public class SwsInfoImpl implements SwsInfo, java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private final CCD_ROW ccdRow;
    private final CCD_STRIP ccdStrip;
    private final byte windowClass;
    private final int alPixels;
    private final int acPixels;
    private final int alAcquiredPixels;
    private final int acAcquiredPixels;
    private final int alHwSampleSize;
    private final int alSwSampleSize;
    private final int acHwSampleSize;
    private final int acSwSampleSize;
    private final int macroSampleSize;
    private final int alSamplesWide;
    private final int alSamplesNarrow;
    private final short[] acDelta;

    /**
     * @param alSamplesWide AL samples of the wide layout of the class
     * @param alSamplesNarrow AL samples of the narrow layout of the class
     */
    public SwsInfoImpl(CCD_ROW ccdRow, CCD_STRIP ccdStrip, byte windowClass, int alPixels, int acPixels,
        int alAcquiredPixels, int acAcquiredPixels, int alHwSampleSize, int alSwSampleSize, int acHwSampleSize,
        int acSwSampleSize, int macroSampleSize, int alSamplesWide, int alSamplesNarrow, short[] acDelta) {
        if (alPixels % (alHwSampleSize * alSwSampleSize) != 0 || acPixels % (acHwSampleSize * acSwSampleSize) != 0) {
            throw new IllegalArgumentException("Window of " + alPixels + " x " + acPixels
                + " pixels is not a whole number of samples");
        }
        this.ccdRow = ccdRow;
        this.ccdStrip = ccdStrip;
        this.windowClass = windowClass;
        this.alPixels = alPixels;
        this.acPixels = acPixels;
        this.alAcquiredPixels = alAcquiredPixels;
        this.acAcquiredPixels = acAcquiredPixels;
        this.alHwSampleSize = alHwSampleSize;
        this.alSwSampleSize = alSwSampleSize;
        this.acHwSampleSize = acHwSampleSize;
        this.acSwSampleSize = acSwSampleSize;
        this.macroSampleSize = macroSampleSize;
        this.alSamplesWide = alSamplesWide;
        this.alSamplesNarrow = alSamplesNarrow;
        this.acDelta = acDelta.clone();
    }

    /** Copy of a window strategy with other sample counts (the same binning and trims). */
    protected SwsInfoImpl(SwsInfo sws, int alSamples, int acSamples) {
        this(sws.getCcdRow(), sws.getCcdStrip(), sws.getWindowClass(), alSamples * sws.getAlSampleSize(),
            acSamples * sws.getAcSampleSize(), alSamples * sws.getAlSampleSize(), acSamples * sws.getAcSampleSize(),
            sws.getAlHwSampleSize(), sws.getAlSwSampleSize(), sws.getAcHwSampleSize(), sws.getAcSwSampleSize(),
            sws.getMacroSampleSize(), alSamples, alSamples, sws.getAcDelta());
    }

    public int getAcAcquiredPixels() {
        return acAcquiredPixels;
    }

    public short[] getAcDelta() {
        return acDelta.clone();
    }

    public int getAcHwSampleSize() {
        return acHwSampleSize;
    }

    public int getAcHwSamples() {
        return acPixels / acHwSampleSize;
    }

    public int getAcPixels() {
        return acPixels;
    }

    public int getAcSampleSize() {
        return acHwSampleSize * acSwSampleSize;
    }

    public int getAcSamples() {
        return acPixels / getAcSampleSize();
    }

    public int getAcSwSampleSize() {
        return acSwSampleSize;
    }

    public int getAlAcquiredPixels() {
        return alAcquiredPixels;
    }

    public double getAlCoordCenter(long firstLineObmt) {
        return firstLineObmt + 0.5 * (alPixels - 1) * BasicParam.Satellite.CCD_TDIPERIOD * 1e6;
    }

    public byte getAlHwSampleSize() {
        return (byte) alHwSampleSize;
    }

    public int getAlPixels() {
        return alPixels;
    }

    public int getAlSampleSize() {
        return alHwSampleSize * alSwSampleSize;
    }

    public int getAlSamples() {
        return alPixels / getAlSampleSize();
    }

    public int getAlSamples(boolean isWide) {
        return isWide ? alSamplesWide : alSamplesNarrow;
    }

    public int getAlSwSampleSize() {
        return alSwSampleSize;
    }

    public CCD_ROW getCcdRow() {
        return ccdRow;
    }

    public CCD_STRIP getCcdStrip() {
        return ccdStrip;
    }

    public int getMacroSampleSize() {
        return macroSampleSize;
    }

    public int getTotalSamples() {
        return getAlSamples() * getAcSamples();
    }

    public byte getWindowClass() {
        return windowClass;
    }

    /** One sample across scan. */
    public boolean is1D() {
        return getAcSamples() == 1;
    }

    public boolean is2D() {
        return !is1D();
    }

    public boolean isTrimmed() {
        return acDelta[0] != 0 || acDelta[1] != 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof SwsInfoImpl)) {
            return false;
        }
        SwsInfoImpl s = (SwsInfoImpl) o;
        return ccdRow == s.ccdRow && ccdStrip == s.ccdStrip && windowClass == s.windowClass
            && alPixels == s.alPixels && acPixels == s.acPixels && alAcquiredPixels == s.alAcquiredPixels
            && acAcquiredPixels == s.acAcquiredPixels && alHwSampleSize == s.alHwSampleSize
            && alSwSampleSize == s.alSwSampleSize && acHwSampleSize == s.acHwSampleSize
            && acSwSampleSize == s.acSwSampleSize && macroSampleSize == s.macroSampleSize
            && alSamplesWide == s.alSamplesWide && alSamplesNarrow == s.alSamplesNarrow
            && Arrays.equals(acDelta, s.acDelta);
    }

    @Override
    public int hashCode() {
        return Objects.hash(ccdRow, ccdStrip, windowClass, alPixels, acPixels, alHwSampleSize, alSwSampleSize,
            acHwSampleSize, acSwSampleSize, Arrays.hashCode(acDelta));
    }
}
