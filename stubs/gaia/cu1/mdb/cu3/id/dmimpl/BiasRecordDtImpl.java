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
    public void setBinningAc(byte p0) {
        this.binningAc = p0;
    }
    public void setBinningAl(byte p0) {
        this.binningAl = p0;
    }
    public void setCcdRow(byte p0) {
        this.ccdRow = p0;
    }
    public void setCcdStrip(byte p0) {
        this.ccdStrip = p0;
    }
    public void setCoeffErrors(double[] p0) {
        this.coeffErrors = p0;
    }
    public void setFitRms(float p0) {
        this.fitRms = p0;
    }
    public void setGain(float p0) {
        this.gain = p0;
    }
    public void setMeasuredTotalDetectionNoise(double p0) {
        this.measuredTotalDetectionNoise = p0;
    }
    public void setNumDataPoints(int p0) {
        this.numDataPoints = p0;
    }
    public void setSampleAddress(byte p0) {
        this.sampleAddress = p0;
    }
    public void setSampleNumber(byte p0) {
        this.sampleNumber = p0;
    }
    public void setSplineCoeffs(double[] p0) {
        this.splineCoeffs = p0;
    }
    public void setSplineOrder(byte p0) {
        this.splineOrder = p0;
    }
    public void setSqrtCovar(double[][] p0) {
        this.sqrtCovar = p0;
    }
    public void setStatus(BiasRecordStatus p0) {
        this.status = p0;
    }
    public void setStd(double p0) {
        this.std = p0;
    }
    public void setTKnots(long[] p0) {
        this.tKnots = p0;
    }
}
