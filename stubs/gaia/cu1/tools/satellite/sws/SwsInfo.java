/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.tools.satellite.sws;

import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;

/**
 * Sample window strategy of a window: its size in pixels (transmitted and acquired), the binning of a sample
 * (on-chip hardware binning times the software binning of hardware samples), the sample counts, the macro-sample
 * length and the AC trims.
 */
public interface SwsInfo {
    int getAcAcquiredPixels();
    /** AC trims [pixels] of the left and right ends of the samples, {0, 0} when the window is not trimmed. */
    short[] getAcDelta();
    int getAcHwSampleSize();
    int getAcHwSamples();
    int getAcPixels();
    int getAcSampleSize();
    int getAcSamples();
    int getAcSwSampleSize();
    int getAlAcquiredPixels();
    /** OBMT [ns] of the middle line of a window whose first line is read at the given OBMT [ns]. */
    double getAlCoordCenter(long firstLineObmt);
    byte getAlHwSampleSize();
    int getAlPixels();
    int getAlSampleSize();
    int getAlSamples();
    /** AL samples of the wide or the narrow layout of this window class (the same for strips with one layout). */
    int getAlSamples(boolean isWide);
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
