/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.mdb.cu3.id.dmimpl;

import gaia.cu1.mdb.cu1.basictypes.dmimpl.RecordDtImpl;
import gaia.cu1.mdb.cu3.id.dm.BiasRecordStatus;

public class BiasRecordDtImpl extends RecordDtImpl implements gaia.cu1.mdb.cu3.id.dm.BiasRecordDt {
    private static final long serialVersionUID = 1L;
    private byte binningAc;
    private byte binningAl;
    private byte ccdRow;
    private byte ccdStrip;
    private double[] coeffErrors;
    private float fitRms;
    private float gain;
    private double measuredTotalDetectionNoise;
    private int numDataPoints;
    private byte sampleAddress;
    private byte sampleNumber;
    private double[] splineCoeffs;
    private byte splineOrder;
    private double[][] sqrtCovar;
    private BiasRecordStatus status;
    private double std;
    private long[] tKnots;
    public byte getBinningAc() {
        return binningAc;
    }
    public byte getBinningAl() {
        return binningAl;
    }
    public byte getCcdRow() {
        return ccdRow;
    }
    public byte getCcdStrip() {
        return ccdStrip;
    }
    public double[] getCoeffErrors() {
        return coeffErrors;
    }
    public float getFitRms() {
        return fitRms;
    }
    public float getGain() {
        return gain;
    }
    public double getMeasuredTotalDetectionNoise() {
        return measuredTotalDetectionNoise;
    }
    public int getNumDataPoints() {
        return numDataPoints;
    }
    public byte getSampleAddress() {
        return sampleAddress;
    }
    public byte getSampleNumber() {
        return sampleNumber;
    }
    public double[] getSplineCoeffs() {
        return splineCoeffs;
    }
    public byte getSplineOrder() {
        return splineOrder;
    }
    public double[][] getSqrtCovar() {
        return sqrtCovar;
    }
    public BiasRecordStatus getStatus() {
        return status;
    }
    public double getStd() {
        return std;
    }
    public long[] getTKnots() {
        return tKnots;
    }
    public void setBinningAc(byte binningAc) {
        this.binningAc = binningAc;
    }
    public void setBinningAl(byte binningAl) {
        this.binningAl = binningAl;
    }
    public void setCcdRow(byte ccdRow) {
        this.ccdRow = ccdRow;
    }
    public void setCcdStrip(byte ccdStrip) {
        this.ccdStrip = ccdStrip;
    }
    public void setCoeffErrors(double[] coeffErrors) {
        this.coeffErrors = coeffErrors;
    }
    public void setFitRms(float fitRms) {
        this.fitRms = fitRms;
    }
    public void setGain(float gain) {
        this.gain = gain;
    }
    public void setMeasuredTotalDetectionNoise(double measuredTotalDetectionNoise) {
        this.measuredTotalDetectionNoise = measuredTotalDetectionNoise;
    }
    public void setNumDataPoints(int numDataPoints) {
        this.numDataPoints = numDataPoints;
    }
    public void setSampleAddress(byte sampleAddress) {
        this.sampleAddress = sampleAddress;
    }
    public void setSampleNumber(byte sampleNumber) {
        this.sampleNumber = sampleNumber;
    }
    public void setSplineCoeffs(double[] splineCoeffs) {
        this.splineCoeffs = splineCoeffs;
    }
    public void setSplineOrder(byte splineOrder) {
        this.splineOrder = splineOrder;
    }
    public void setSqrtCovar(double[][] sqrtCovar) {
        this.sqrtCovar = sqrtCovar;
    }
    public void setStatus(BiasRecordStatus status) {
        this.status = status;
    }
    public void setStd(double std) {
        this.std = std;
    }
    public void setTKnots(long[] tKnots) {
        this.tKnots = tKnots;
    }
}
