/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.mdb.cu3.id.dmimpl;

import gaia.cu1.mdb.cu3.id.dm.ApBackgroundRecordStatus;

public class ApBackgroundRecordDtImpl implements gaia.cu1.mdb.cu3.id.dm.ApBackgroundRecordDt, java.io.Serializable {
    private static final long serialVersionUID = 1L;
    private float acMax;
    private float acMin;
    private byte astSplineOrder;
    private byte ccdRow;
    private byte ccdStrip;
    private byte instrumentCode;
    private boolean isNormalised;
    private long[] nodeALtimeAst;
    private int numDataPoints;
    private double[] splineCoeffsBack;
    private double[][] sqrtCovarAst;
    private ApBackgroundRecordStatus status;
    private long alMax;
    private long alMin;
    private long endTime;
    private long startTime;
    private long solutionId;
    private float chisq;
    private double[] coeffErrorsBack;
    private float dataMax;
    private float dataMin;
    private boolean isMeasured;
    private float maxDev;
    private double[] nodeACposAst;
    private short numIterations;
    private float rms;
    private double stdAst;
    public float getAcMax() {
        return acMax;
    }
    public float getAcMin() {
        return acMin;
    }
    public byte getAstSplineOrder() {
        return astSplineOrder;
    }
    public byte getCcdRow() {
        return ccdRow;
    }
    public byte getCcdStrip() {
        return ccdStrip;
    }
    public byte getInstrumentCode() {
        return instrumentCode;
    }
    public boolean getIsNormalised() {
        return isNormalised;
    }
    public long[] getNodeALtimeAst() {
        return nodeALtimeAst;
    }
    public int getNumDataPoints() {
        return numDataPoints;
    }
    public double[] getSplineCoeffsBack() {
        return splineCoeffsBack;
    }
    public double[][] getSqrtCovarAst() {
        return sqrtCovarAst;
    }
    public ApBackgroundRecordStatus getStatus() {
        return status;
    }
    public void setAcMax(float p0) {
        this.acMax = p0;
    }
    public void setAcMin(float p0) {
        this.acMin = p0;
    }
    public void setAstSplineOrder(byte p0) {
        this.astSplineOrder = p0;
    }
    public void setCcdRow(byte p0) {
        this.ccdRow = p0;
    }
    public void setCcdStrip(byte p0) {
        this.ccdStrip = p0;
    }
    public void setChisq(float p0) {
        this.chisq = p0;
    }
    public void setCoeffErrorsBack(double[] p0) {
        this.coeffErrorsBack = p0;
    }
    public void setDataMax(float p0) {
        this.dataMax = p0;
    }
    public void setDataMin(float p0) {
        this.dataMin = p0;
    }
    public void setInstrumentCode(byte p0) {
        this.instrumentCode = p0;
    }
    public void setIsMeasured(boolean p0) {
        this.isMeasured = p0;
    }
    public void setIsNormalised(boolean p0) {
        this.isNormalised = p0;
    }
    public void setMaxDev(float p0) {
        this.maxDev = p0;
    }
    public void setNodeACposAst(double[] p0) {
        this.nodeACposAst = p0;
    }
    public void setNodeALtimeAst(long[] p0) {
        this.nodeALtimeAst = p0;
    }
    public void setNumDataPoints(int p0) {
        this.numDataPoints = p0;
    }
    public void setNumIterations(short p0) {
        this.numIterations = p0;
    }
    public void setRms(float p0) {
        this.rms = p0;
    }
    public void setSplineCoeffsBack(double[] p0) {
        this.splineCoeffsBack = p0;
    }
    public void setSqrtCovarAst(double[][] p0) {
        this.sqrtCovarAst = p0;
    }
    public void setStatus(ApBackgroundRecordStatus p0) {
        this.status = p0;
    }
    public void setStdAst(double p0) {
        this.stdAst = p0;
    }
    public long getAlMax() {
        return alMax;
    }
    public long getAlMin() {
        return alMin;
    }
    public long getEndTime() {
        return endTime;
    }
    public long getStartTime() {
        return startTime;
    }
    public void setAlMax(long p0) {
        this.alMax = p0;
    }
    public void setAlMin(long p0) {
        this.alMin = p0;
    }
    public void setEndTime(long p0) {
        this.endTime = p0;
    }
    public void setStartTime(long p0) {
        this.startTime = p0;
    }
    public long getSolutionId() {
        return solutionId;
    }
    public void setSolutionId(long p0) {
        this.solutionId = p0;
    }
    public float getChisq() {
        return chisq;
    }
    public double[] getCoeffErrorsBack() {
        return coeffErrorsBack;
    }
    public float getDataMax() {
        return dataMax;
    }
    public float getDataMin() {
        return dataMin;
    }
    public boolean getIsMeasured() {
        return isMeasured;
    }
    public float getMaxDev() {
        return maxDev;
    }
    public double[] getNodeACposAst() {
        return nodeACposAst;
    }
    public short getNumIterations() {
        return numIterations;
    }
    public float getRms() {
        return rms;
    }
    public double getStdAst() {
        return stdAst;
    }
}
