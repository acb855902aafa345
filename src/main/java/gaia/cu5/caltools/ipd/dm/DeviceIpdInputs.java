package gaia.cu5.caltools.ipd.dm;

import gaia.cu1.tools.satellite.definitions.CCD_GATE;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu1.tools.satellite.sws.SwsInfo;
import gaia.cu5.caltools.ccd.dm.ObservationMasks;

/**
 * This class holds measures for a single device that are required for
 * performing IPD. Other than a link to the objects that hold measures for all
 * devices, and software configuration, these are the only inputs to IPD.
 *
 */
public class DeviceIpdInputs {

    /** Information about the SWS observed by this device */
    private SwsInfo swsInfo;

    /** What CCD strip was observed */
    private CCD_STRIP ccdStrip;

    /** Linearity corrections derived from ICU Q_LINEARITY */
    private double[] linearityCorr;

    /** The electron samples */
    private double[] electronSamples;

    /** Per sample fixed background (V, pre-background subtraction) */
    private double[] fixedBackground;
    /** Estimated astero & unresolved background (e- ) */
    private double[] estApBackground;

    /** Sample bit mask. Only true entries will participate in IPD */
    private boolean[] sampleMask;

    /** Readout noise (e-) */
    private double ron;

    /** Unique identifier for the transit */
    private long transitId;

    /**
     * Bit masks used to determine whether the window is (partially) outside the
     * true CCD; not currently used.
     */
    private ObservationMasks obsMasks;

    /**
     * Mask that determines data from which subwindows are to be used, based on
     * their being over or under the 'high flux' threshold.
     */
    private boolean[] transitLevelMask = null;

    /**
     * Sample biases based on telemetry-derived gate biases. Only used if
     * telemetry-derived gate biases are to be used.
     */
    private double[] windowSampleBiases;

    /** Specified gain value, V/e- */
    private double gain;

    /**
     * The CCD gates predicted to be passed by each along-scan CCD line in this
     * window
     */
    private CCD_GATE[] ccdGates;

    /**
     * Sub-window information w.r.t. view of the sub-windows. When the bias is
     * stored in an array, the following information is valid:
     * <p>
     * subWinInfo[0] = number of samples per sub window along AL.
     * <p>
     * subWinInfo[1] = number of sub windows per dimension
     * (biasForSubWin[subWinInfo[1] * curACToBePredicted + curALToBePredicted]
     */
    private int[] subWinInfo;

    /** Whether the first line of the window has a gate release */
    private boolean hasFirstLineGateRelease;

    /**
     * The AF1 OBMT (integer nanoseconds) closest to the TRANSIT.time_sci_obmt
     */
    private long af1Obmt;

    /**
     * Contains ELSF products required for IPD
     */
    private ElsfInfo elsfInfo;

    /**
     * One gate per along-scan CCD line of the window.
     */
    public CCD_GATE[] getCcdGates() {
        return ccdGates;
    }


    public void setCcdGates(CCD_GATE[] ccdGates) {
        this.ccdGates = ccdGates;
    }


    public long getAf1Obmt() {
        return af1Obmt;
    }


    public void setAf1Obmt(long af1Obmt) {
        this.af1Obmt = af1Obmt;
    }


    public ElsfInfo getElsfInfo() {
        return elsfInfo;
    }


    public void setElsfInfo(ElsfInfo elsfInfo) {
        this.elsfInfo = elsfInfo;
    }


    public SwsInfo getSwsInfo() {
        return swsInfo;
    }


    public void setSwsInfo(SwsInfo swsInfo) {
        this.swsInfo = swsInfo;
    }


    public CCD_STRIP getCcdStrip() {
        return ccdStrip;
    }


    public void setCcdStrip(CCD_STRIP ccdStrip) {
        this.ccdStrip = ccdStrip;
    }


    public double[] getElectronSamples() {
        return electronSamples;
    }


    /**
     * The array is kept by reference and not copied. The same holds for the other array setters
     * here.
     */
    public void setElectronSamples(double[] electronSamples) {
        this.electronSamples = electronSamples;
    }


    public double[] getFixedBackground() {
        return fixedBackground;
    }


    public void setFixedBackground(double[] fixedBackground) {
        this.fixedBackground = fixedBackground;
    }


    public double[] getEstimatedAstroBackground() {
        return estApBackground;
    }


    public void setEstimatedAstroBackground(double[] estApBackground) {
        this.estApBackground = estApBackground;
    }


    /**
     * Only samples with a true entry take part in IPD.
     */
    public boolean[] getSampleMask() {
        return sampleMask;
    }


    public void setSampleMask(boolean[] sampleMask) {
        this.sampleMask = sampleMask;
    }


    public double getRon() {
        return ron;
    }


    public void setRon(double ron) {
        this.ron = ron;
    }


    public void setTransitId(long transitId) {
        this.transitId = transitId;
    }


    public long getTransitId() {
        return transitId;
    }


    public ObservationMasks getObservationMasks() {
        return obsMasks;
    }


    public void setObservationMasks(ObservationMasks obsMasks) {
        this.obsMasks = obsMasks;
    }


    /**
     * Stays null unless it is set. It selects subwindows by whether they are over or under the
     * high flux threshold.
     */
    public boolean[] getTransitLevelMask() {
        return transitLevelMask;
    }


    public void setTransitLevelMask(boolean[] transitLevelMask) {
        this.transitLevelMask = transitLevelMask;
    }


    public double[] getLinearityCorr() {
        return linearityCorr;
    }


    public void setLinearityCorr(double[] linearityCorr) {
        this.linearityCorr = linearityCorr;
    }


    public double[] getWindowSampleBiases() {
        return windowSampleBiases;
    }


    public void setWindowSampleBiases(double[] windowSampleBiases) {
        this.windowSampleBiases = windowSampleBiases;
    }


    public double getGain() {
        return gain;
    }


    /**
     * Gain is in V/e-, which links the fixed background in volts to the electron samples.
     */
    public void setGain(double gain) {
        this.gain = gain;
    }


    public int[] getSubWinInfo() {
        return subWinInfo;
    }


    /**
     * Element 0 is the number of samples per subwindow along AL. Element 1 is the number of
     * subwindows per dimension, used as biasForSubWin[subWinInfo[1] * ac + al].
     */
    public void setSubWinInfo(int[] subWinInfo) {
        this.subWinInfo = subWinInfo;
    }


    public void setHasFirstLineGateRelease(boolean hasFirstLineGateRelease) {
        this.hasFirstLineGateRelease = hasFirstLineGateRelease;
    }


    public boolean hasFirstLineGateRelease() {
        return this.hasFirstLineGateRelease;
    }

}
