/*
 * Describes one CCD window of an observation: its transit, CCD row, strip and gate, sample counts
 * and sizes along and across scan, per-sample bias and background, read-out noise, and flags for
 * gating, charge injection and window shape. Five arrays (strip samples, complex gates, AC starts,
 * AC lengths and bias) are copied with clone() both when set and when read, so callers cannot
 * change the stored data through their own reference. sampleBackground and refSamples are stored
 * and returned by reference instead. The setters do no checking and can be called in any order.
 */
package gaia.cu5.caltools.ccd.dm;

import gaia.cu1.tools.satellite.definitions.CCD_GATE;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;

/**
 * A CCD window within an observation.
 */
public class ObservationWindow {
    private long transitId;
    private long af1Obmt;
    private CCD_ROW ccdRow;
    private CCD_STRIP ccdStrip;
    private CCD_GATE ccdGate;
    private byte sp1Class;
    /**
     * This array is cloned on set and on get. Reading it before any set throws
     * NullPointerException, because the getter clones without a null check.
     */
    private int[] stripSamples;
    /**
     * The byte type limits the sample counts along and across scan to at most 127.
     */
    private byte numSwSamplesAL;
    private byte numSwSamplesAC;
    private int alSampleSize;
    private int acSampleSize;
    /**
     * Handles null like complexCcdGates: the getter returns null while unset, but passing null to
     * the setter throws NullPointerException.
     */
    private double[] sampleBias;
    /**
     * sampleAcStarts and sampleAcLengths have no null check in either accessor, so both must be
     * set before they are read.
     */
    private short[] sampleAcStarts;
    private byte[] sampleAcLengths;
    private double readOutNoise;
    /**
     * Unlike the per-sample bias, this array is kept by reference, so changes the caller makes
     * after setting it show up here.
     */
    private double[] sampleBackground;
    private boolean hasComplexGate;
    /**
     * Copied on set and on get. The getter returns null while unset, but the setter throws
     * NullPointerException when given null. The array clone is shallow: the array itself is new,
     * but its gate elements are shared.
     */
    private CCD_GATE[] complexCcdGates;
    private boolean hasFirstLineGateRelease;
    private boolean hasCIWithinWindow;
    private boolean hasIrregularWindow;
    /**
     * Stored by reference, like sampleBackground.
     */
    private int[] refSamples;
    /**
     * Read through prepareSourceMask() rather than a get or is accessor. It is false until set.
     */
    private boolean prepareSourceMask;

    public long getTransitId() {
        return transitId;
    }

    public void setTransitId(final long transitId) {
        this.transitId = transitId;
    }

    public CCD_ROW getCcdRow() {
        return ccdRow;
    }

    public void setCcdRow(final CCD_ROW ccdRow) {
        this.ccdRow = ccdRow;
    }

    public CCD_STRIP getCcdStrip() {
        return ccdStrip;
    }

    public void setCcdStrip(final CCD_STRIP ccdStrip) {
        this.ccdStrip = ccdStrip;
    }

    public CCD_GATE getCcdGate() {
        return ccdGate;
    }

    public void setCcdGate(final CCD_GATE ccdGate) {
        this.ccdGate = ccdGate;
    }

    public int[] getStripSamples() {
        return stripSamples.clone();
    }

    public void setStripSamples(final int[] stripSamples) {
        this.stripSamples = stripSamples.clone();
    }

    public byte getNumSwSamplesAL() {
        return numSwSamplesAL;
    }

    public void setNumSwSamplesAL(final byte numSwSamplesAL) {
        this.numSwSamplesAL = numSwSamplesAL;
    }

    public byte getNumSwSamplesAC() {
        return numSwSamplesAC;
    }

    public void setNumSwSamplesAC(final byte numSwSamplesAC) {
        this.numSwSamplesAC = numSwSamplesAC;
    }

    public boolean hasComplexGate() {
        return hasComplexGate;
    }

    public void setHasComplexGate(final boolean hasComplexGate) {
        this.hasComplexGate = hasComplexGate;
    }

    public CCD_GATE[] getComplexCcdGates() {
        if (complexCcdGates == null) {
            return null;
        } else {
            return complexCcdGates.clone();
        }
    }

    public void setComplexCcdGates(final CCD_GATE[] complexCcdGates) {
        this.complexCcdGates = complexCcdGates.clone();
    }

    public short[] getSampleAcStarts() {
        return sampleAcStarts.clone();
    }

    public void setSampleAcStarts(final short[] acStarts) {
        this.sampleAcStarts = acStarts.clone();
    }

    public byte[] getSampleAcLengths() {
        return sampleAcLengths.clone();
    }

    public void setSampleAcLengths(final byte[] acLengths) {
        this.sampleAcLengths = acLengths.clone();
    }

    public double[] getSampleBias() {
        if (sampleBias == null) {
            return null;
        } else {
            return sampleBias.clone();
        }
    }

    public void setSampleBias(final double[] biases) {
        this.sampleBias = biases.clone();
    }

    public long getAf1Obmt() {
        return this.af1Obmt;
    }

    public void setAf1Obmt(final long af1Obmt) {
        this.af1Obmt = af1Obmt;
    }

    public byte getSp1Class() {
        return this.sp1Class;
    }

    public void setSp1Class(final byte sp1Class) {
        this.sp1Class = sp1Class;
    }

    public void setHasFirstLineGateRelease(final boolean hasFirstLineGateRelease) {
        this.hasFirstLineGateRelease = hasFirstLineGateRelease;
    }

    public boolean hasFirstLineGateRelease() {
        return this.hasFirstLineGateRelease;
    }

    public void setHasCIWithinWindow(final boolean hasCiInsideWindow) {
        this.hasCIWithinWindow = hasCiInsideWindow;
    }

    public boolean hasCIWithinWindow() {
        return this.hasCIWithinWindow;
    }

    public void setHasIrregularWindow(final boolean hasIrregularShape) {
        this.hasIrregularWindow = hasIrregularShape;
    }

    public boolean hasIrregularWindow() {
        return this.hasIrregularWindow;
    }

    public void setAlSampleSize(final int size) {
        this.alSampleSize = size;
    }

    public void setAcSampleSize(final int size) {
        this.acSampleSize = size;
    }

    public int getAlSampleSize() {
        return this.alSampleSize;
    }

    public int getAcSampleSize() {
        return this.acSampleSize;
    }

    public double getReadOutNoise() {
        return readOutNoise;
    }

    public void setReadOutNoise(final double readOutNoise) {
        this.readOutNoise = readOutNoise;
    }

    public double[] getSampleBackground() {
        return sampleBackground;
    }

    public void setSampleBackground(final double[] sampleBackground) {
        this.sampleBackground = sampleBackground;
    }

    public void setRefSamples(final int[] refSamples) {
        this.refSamples = refSamples;
    }

    public int[] getRefSamples() {
        return this.refSamples;
    }

    public boolean prepareSourceMask() {
        return prepareSourceMask;
    }

    public void setPrepareSourceMask(final boolean prepareSourceMask) {
        this.prepareSourceMask = prepareSourceMask;
    }
}
