/*
 * Holds the mutable working state for calibrating the background of one observation window. It
 * covers where and when the window was taken (CCD row and strip, AF1 OBMT, AC centre, G
 * magnitude), the SWS configuration and per-sample info, and detector constants such as read-out
 * noise and gain. It also holds per-sample arrays of bias, dark signal and CR background, plus a
 * flag for whether the window is useful. Every field is a plain get/set property with no
 * validation, so callers can fill fields in any order their steps need. Arrays and objects are
 * stored and returned by reference, so a change made through a getter's result is visible to every
 * holder.
 */
package gaia.cu5.caltools.crb.dm;

import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu1.tools.satellite.sws.SwsInfo;
import gaia.cu5.caltools.ccd.dm.ObservationWindow;
import gaia.cu5.caltools.dm.DumbGaiaRoot;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Temporary object used to remain mutable until data are fully calibrated. 
 */
public class BkgCalibrator extends DumbGaiaRoot {

    private static final long serialVersionUID = 1L;
    public final static String dmVersion = "CalToolsInternal";

    private CCD_ROW ccdRow;
    private CCD_STRIP ccdStrip;
    private long af1Obmt;
    private short gmag;
    private SwsInfo swsInfo;
    /**
     * A pair of per-sample arrays. ApBackgroundRecordHandler multiplies each entry of the
     * right-hand byte[] by the SWS AL sample size to get the pixel count of each sample.
     */
    private Pair<short[], byte[]> sampleInfo;

    private int numPixPerSample;
    private double intTimeSec;
    private short winAcCentre;
    private double ron;
    private double gain;
    private int[] stripSamples;
    private double[] windowSampleBiases;
    
    private double[] windowDarkSignal;
    private double[] windowCrBackground;
    
    private ObservationWindow obsWin;
    /**
     * Starts as false until setUseful is called, so a calibrator that is never marked stays not
     * useful.
     */
    private boolean isUseful;

    public boolean isUseful() {
        return isUseful;
    }

    public void setUseful(boolean isUseful) {
        this.isUseful = isUseful;
    }

    public CCD_STRIP getCcdStrip() {
        return ccdStrip;
    }

    public void setCcdStrip(CCD_STRIP ccdStrip) {
        this.ccdStrip = ccdStrip;
    }

    public CCD_ROW getCcdRow() {
        return ccdRow;
    }

    public void setCcdRow(CCD_ROW ccdRow) {
        this.ccdRow = ccdRow;
    }
    
    

    public long getAf1Obmt() {
        return af1Obmt;
    }

    public void setAf1Obmt(long af1Obmt) {
        this.af1Obmt = af1Obmt;
    }

    public SwsInfo getSwsInfo() {
        return swsInfo;
    }

    public void setSwsInfo(SwsInfo swsInfo) {
        this.swsInfo = swsInfo;
    }

    public int getNumPixPerSample() {
        return numPixPerSample;
    }
    
    public void setNumPixPerSample(int numPix) {
        this.numPixPerSample = numPix;
    }

    public double getIntTimeSec() {
        return intTimeSec;
    }

    public void setIntTimeSec(double intTimeSec) {
        this.intTimeSec = intTimeSec;
    }

    public double[] getWindowSampleBiases() {
        return windowSampleBiases;
    }

    public void setWindowSampleBiases(double[] windowSampleBiases) {
        this.windowSampleBiases = windowSampleBiases;
    }

    public double[] getWindowDarkSignal() {
        return windowDarkSignal;
    }

    public void setWindowDarkSignal(double[] windowDarkSignal) {
        this.windowDarkSignal = windowDarkSignal;
    }

    public double[] getWindowCrBackground() {
        return windowCrBackground;
    }

    public void setWindowCrBackground(double[] windowCrBackground) {
        this.windowCrBackground = windowCrBackground;
    }

    public ObservationWindow getObsWin() {
        return obsWin;
    }

    public void setObsWin(ObservationWindow obsWin) {
        this.obsWin = obsWin;
    }

    public double getRon() {
        return ron;
    }

    public void setRon(double ron) {
        this.ron = ron;
    }

    public double getGain() {
        return gain;
    }

    public void setGain(double gain) {
        this.gain = gain;
    }

    public int[] getStripSamples() {
        return stripSamples;
    }

    public void setStripSamples(int[] stripSamples) {
        this.stripSamples = stripSamples;
    }

    public short getWinAcCentre() {
        return winAcCentre;
    }

    public void setWinAcCentre(short winAcCentre) {
        this.winAcCentre = winAcCentre;
    }

    public Pair<short[], byte[]> getSampleInfo() {
        return sampleInfo;
    }

    /**
     * The pair is kept by reference, so the arrays inside it can still be changed by whoever
     * supplied them.
     */
    public void setSampleInfo(Pair<short[], byte[]> sampleInfo) {
        this.sampleInfo = sampleInfo;
    }

    public short getGmag() {
        return gmag;
    }

    public void setGmag(short gmag) {
        this.gmag = gmag;
    }
}
