/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.tools.satellite.sws;

import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;

public interface SwsInfo {
    int getAcAcquiredPixels();
    short[] getAcDelta();
    int getAcHwSampleSize();
    int getAcHwSamples();
    int getAcPixels();
    int getAcSampleSize();
    int getAcSamples();
    int getAcSwSampleSize();
    int getAlAcquiredPixels();
    float getAlCoordCenter(long p0);
    byte getAlHwSampleSize();
    int getAlPixels();
    int getAlSampleSize();
    int getAlSamples();
    int getAlSamples(boolean p0);
    int getAlSwSampleSize();
    CCD_ROW getCcdRow();
    CCD_STRIP getCcdStrip();
    int getMacroSampleSize();
    int getTotalSamples();
    byte getWindowClass();
    boolean is1D();
    boolean is2D();
    boolean isTrimmed();
}
