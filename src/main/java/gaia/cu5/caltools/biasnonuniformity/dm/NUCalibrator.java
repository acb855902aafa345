package gaia.cu5.caltools.biasnonuniformity.dm;

import gaia.cu1.mdb.cu1.basictypes.dm.BasicObservation;
import gaia.cu1.tools.satellite.definitions.CCD_GATE;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu5.caltools.dm.DumbGaiaRoot;

/**
 *
 * Output entity from bias NU calibration
 *
 */
public class NUCalibrator extends DumbGaiaRoot implements BasicObservation {

    private static final long serialVersionUID = 1L;

    public static final String dmVersion = "CalToolsInternal";

    /**
     * Settable and readable through the BasicObservation interface overrides.
     */
    private long transitId;
    private CCD_STRIP ccdStrip;
    private short winAcStart;
    private byte alSize;

    private short firstLineNum;

    /**
     * Predicted bias per sample in ADU, to be compared with samplesAdu taken from the same window.
     */
    private float[] predBiasAdu;
    /**
     * Raw sample values in ADU; the calibration works on their difference from predBiasAdu.
     */
    private int[]   samplesAdu;
    private CCD_GATE centralLineGate;

    /**
     * Gate code per line, alongside timingEnds, which marks where each timing segment ends.
     */
    private CCD_GATE[] ccdGates;
    private int[]      timingEnds;

    /**
     * Count of samples since a glitch for the first samples, one byte per entry.
     */
    private byte[] firstNSamplesSinceGlitch;

    
    
    /**
     * @return the firstNSamplesSinceGlitch
     */
    public byte[] getFirstNSamplesSinceGlitch() {
        // Every array getter here returns the stored array without copying, so callers share and
        // can alter it.
        return this.firstNSamplesSinceGlitch;
    }

    /**
     * @param firstNSamplesSinceGlitch the firstNSamplesSinceGlitch to set
     */
    public void setFirstNSamplesSinceGlitch(byte[] firstNSamplesSinceGlitch) {
        this.firstNSamplesSinceGlitch = firstNSamplesSinceGlitch;
    }

    /**
     * @return the timingEnds
     */
    public int[] getTimingEnds() {
        return this.timingEnds;
    }

    /**
     * @param timingEnds the timingEnds to set
     */
    public void setTimingEnds(int[] timingEnds) {
        this.timingEnds = timingEnds;
    }

    /**
     * @param transitId
     *            the transitId to set
     */
    @Override
    public void setTransitId(long transitId) {
        // Required by BasicObservation; transitId identifies the transit this calibrator belongs
        // to.
        this.transitId = transitId;
    }

    /**
     * @return the ccdStrip
     */
    public CCD_STRIP getCcdStrip() {
        return this.ccdStrip;
    }

    /**
     * @param ccdStrip
     *            the ccdStrip to set
     */
    public void setCcdStrip(CCD_STRIP ccdStrip) {
        this.ccdStrip = ccdStrip;
    }

    /**
     * The win_ac_start the starting AC pixel number in the (unbinned) CCD
     * column, within the window defined by lower and upper real pixel rows (Y)
     *
     * @return uint32 win_ac_start
     */
    public short getWinAcStart() {
        // Held as a short although the source field is described as unsigned 32-bit, so only
        // values that fit a short survive.
        return this.winAcStart;
    }

    /**
     * @param winAcStart the winAcStart to set
     */
    public void setWinAcStart(short winAcStart) {
        this.winAcStart = winAcStart;
    }

    /**
     * The AL size uint32 al_size
     *
     * @return the alSize
     */
    public byte getAlSize() {
        // Held as a byte, so only sizes up to 127 are kept as positive values.
        return this.alSize;
    }

    /**
     * @param alSize the alSize to set
     */
    public void setAlSize(byte alSize) {
        this.alSize = alSize;
    }

    /**
     * The ac_code_el first line number uint32 first_line_num
     *
     * @return the firstLineNum
     */
    public short getFirstLineNum() {
        return this.firstLineNum;
    }

    /**
     * @param firstLineNum the firstLineNum to set
     */
    public void setFirstLineNum(short firstLineNum) {
        this.firstLineNum = firstLineNum;
    }

    /**
     * The predicted bias values
     *
     * @return the predBiasAdu the array of bias values in ADU
     */
    public float[] getPredBiasAdu() {
        return this.predBiasAdu;
    }

    /**
     * @param predBiasAdu the predBiasAdu to set
     */
    public void setPredBiasAdu(float[] predBiasAdu) {
        this.predBiasAdu = predBiasAdu;
    }

    /**
     * @return the samplesAdu
     */
    public int[] getSamplesAdu() {
        return this.samplesAdu;
    }

    /**
     * @param samplesAdu the samplesAdu to set
     */
    public void setSamplesAdu(int[] samplesAdu) {
        this.samplesAdu = samplesAdu;
    }

    /**
     * GATE codes for all the lines
     *
     * @return the ccdGates
     */
    public CCD_GATE[] getCcdGates() {
        return this.ccdGates;
    }

    /**
     * @param ccdGates the ccdGates to set
     */
    public void setCcdGates(CCD_GATE[] ccdGates) {
        this.ccdGates = ccdGates;
    }

    /**
     * Central line GATE code used by this sensor strip
     *
     * @return the centralLineGate
     */
    public CCD_GATE getCentralLineGate() {
        return this.centralLineGate;
    }

    /**
     * @param centralLineGate the centralLineGate to set
     */
    public void setCentralLineGate(CCD_GATE centralLineGate) {
        this.centralLineGate = centralLineGate;
    }

    @Override
    public long getTransitId() {
        return transitId;
    }

}
