/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.mdb.cu3.id.dmimpl;

import gaia.cu1.mdb.cu1.basictypes.dmimpl.RecordDtImpl;
import gaia.cu1.mdb.cu3.id.dm.ApBackgroundRecordStatus;

public class ApBackgroundRecordDtImpl extends RecordDtImpl implements gaia.cu1.mdb.cu3.id.dm.ApBackgroundRecordDt {
    private static final long serialVersionUID = 1L;
    private byte astSplineOrder;
    private byte ccdRow;
    private byte ccdStrip;
    private byte instrumentCode;
    private long[] nodeALtimeAst;
    private int numDataPoints;
    private double[] splineCoeffsBack;
    private double[][] sqrtCovarAst;
    private ApBackgroundRecordStatus status;
    private float chisq;
    private double[] coeffErrorsBack;
    private float dataMax;
    private float dataMin;
    private float maxDev;
    private double[] nodeACposAst;
    private short numIterations;
    private float rms;
    private double stdAst;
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
