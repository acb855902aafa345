/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dmimpl;

import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.FitParam;
import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.FlushParam02;

public class FlushParam02Impl extends FittedParamImpl implements FlushParam02 {
    private static final long serialVersionUID = 1L;
    public FlushParam02Impl() {
    }
    public FlushParam02Impl(FitParam fitParams, byte modelId, double dBin, double deltaFlush1, double tauFlush, double tauRecover, double maxbinAc) {
        setFitParams(fitParams);
        this.modelId = modelId;
        this.dBin = dBin;
        this.deltaFlush1 = deltaFlush1;
        this.tauFlush = tauFlush;
        this.tauRecover = tauRecover;
        this.maxbinAc = maxbinAc;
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
    public void setDBin(double dBin) {
        this.dBin = dBin;
    }
    public void setDeltaFlush1(double deltaFlush1) {
        this.deltaFlush1 = deltaFlush1;
    }
    public void setMaxbinAc(double maxbinAc) {
        this.maxbinAc = maxbinAc;
    }
    public void setModelId(byte modelId) {
        this.modelId = modelId;
    }
    public void setTauFlush(double tauFlush) {
        this.tauFlush = tauFlush;
    }
    public void setTauRecover(double tauRecover) {
        this.tauRecover = tauRecover;
    }
}
