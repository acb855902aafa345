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
    public void setAstSplineOrder(byte astSplineOrder) {
        this.astSplineOrder = astSplineOrder;
    }
    public void setCcdRow(byte ccdRow) {
        this.ccdRow = ccdRow;
    }
    public void setCcdStrip(byte ccdStrip) {
        this.ccdStrip = ccdStrip;
    }
    public void setChisq(float chisq) {
        this.chisq = chisq;
    }
    public void setCoeffErrorsBack(double[] coeffErrorsBack) {
        this.coeffErrorsBack = coeffErrorsBack;
    }
    public void setDataMax(float dataMax) {
        this.dataMax = dataMax;
    }
    public void setDataMin(float dataMin) {
        this.dataMin = dataMin;
    }
    public void setInstrumentCode(byte instrumentCode) {
        this.instrumentCode = instrumentCode;
    }
    public void setMaxDev(float maxDev) {
        this.maxDev = maxDev;
    }
    public void setNodeACposAst(double[] nodeACposAst) {
        this.nodeACposAst = nodeACposAst;
    }
    public void setNodeALtimeAst(long[] nodeALtimeAst) {
        this.nodeALtimeAst = nodeALtimeAst;
    }
    public void setNumDataPoints(int numDataPoints) {
        this.numDataPoints = numDataPoints;
    }
    public void setNumIterations(short numIterations) {
        this.numIterations = numIterations;
    }
    public void setRms(float rms) {
        this.rms = rms;
    }
    public void setSplineCoeffsBack(double[] splineCoeffsBack) {
        this.splineCoeffsBack = splineCoeffsBack;
    }
    public void setSqrtCovarAst(double[][] sqrtCovarAst) {
        this.sqrtCovarAst = sqrtCovarAst;
    }
    public void setStatus(ApBackgroundRecordStatus status) {
        this.status = status;
    }
    public void setStdAst(double stdAst) {
        this.stdAst = stdAst;
    }
}
