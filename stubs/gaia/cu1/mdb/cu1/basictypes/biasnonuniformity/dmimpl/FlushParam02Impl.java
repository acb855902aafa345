/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dmimpl;

import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.FitParam;
import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.FlushParam02;

public class FlushParam02Impl extends FittedParamImpl implements FlushParam02 {
    private static final long serialVersionUID = 1L;
    public FlushParam02Impl() {
    }
    public FlushParam02Impl(FitParam p0, byte p1, double p2, double p3, double p4, double p5, double p6) {
        setFitParams(p0);
        this.modelId = p1;
        this.dBin = p2;
        this.deltaFlush1 = p3;
        this.tauFlush = p4;
        this.tauRecover = p5;
        this.maxbinAc = p6;
    }
    private double dBin;
    private double deltaFlush1;
    private double maxbinAc;
    private byte modelId;
    private double tauFlush;
    private double tauRecover;
    public double getDBin() {
        return dBin;
    }
    public double getDeltaFlush1() {
        return deltaFlush1;
    }
    public double getMaxbinAc() {
        return maxbinAc;
    }
    public byte getModelId() {
        return modelId;
    }
    public double getTauFlush() {
        return tauFlush;
    }
    public double getTauRecover() {
        return tauRecover;
    }
    public void setDBin(double p0) {
        this.dBin = p0;
    }
    public void setDeltaFlush1(double p0) {
        this.deltaFlush1 = p0;
    }
    public void setMaxbinAc(double p0) {
        this.maxbinAc = p0;
    }
    public void setModelId(byte p0) {
        this.modelId = p0;
    }
    public void setTauFlush(double p0) {
        this.tauFlush = p0;
    }
    public void setTauRecover(double p0) {
        this.tauRecover = p0;
    }
}
