/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.tools.satellite.sws;

import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;

public class CustomSwsInfo implements SwsInfo, java.io.Serializable {
    public CustomSwsInfo(SwsInfo p0, short p1, short p2) {
        // TODO
    }
    private int acAcquiredPixels;
    private short[] acDelta;
    private int acHwSampleSize;
    private int acHwSamples;
    private int acPixels;
    private int acSampleSize;
    private int acSamples;
    private int acSwSampleSize;
    private int alAcquiredPixels;
    private byte alHwSampleSize;
    private int alPixels;
    private int alSampleSize;
    private int alSamples;
    private int alSwSampleSize;
    private CCD_ROW ccdRow;
    private CCD_STRIP ccdStrip;
    private int macroSampleSize;
    private int totalSamples;
    private byte windowClass;
    private boolean trimmed;
    public int getAcAcquiredPixels() {
        return acAcquiredPixels;
    }
    public short[] getAcDelta() {
        return acDelta;
    }
    public int getAcHwSampleSize() {
        return acHwSampleSize;
    }
    public int getAcHwSamples() {
        return acHwSamples;
    }
    public int getAcPixels() {
        return acPixels;
    }
    public int getAcSampleSize() {
        return acSampleSize;
    }
    public int getAcSamples() {
        return acSamples;
    }
    public int getAcSwSampleSize() {
        return acSwSampleSize;
    }
    public int getAlAcquiredPixels() {
        return alAcquiredPixels;
    }
    public float getAlCoordCenter(long p0) {
        throw new UnsupportedOperationException("not yet");
    }
    public byte getAlHwSampleSize() {
        return alHwSampleSize;
    }
    public int getAlPixels() {
        return alPixels;
    }
    public int getAlSampleSize() {
        return alSampleSize;
    }
    public int getAlSamples() {
        return alSamples;
    }
    public int getAlSamples(boolean p0) {
        throw new UnsupportedOperationException("not yet");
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
        return totalSamples;
    }
    public byte getWindowClass() {
        return windowClass;
    }
    public boolean is1D() {
        throw new UnsupportedOperationException("not yet");
    }
    public boolean is2D() {
        throw new UnsupportedOperationException("not yet");
    }
    public boolean isTrimmed() {
        return trimmed;
    }
}
