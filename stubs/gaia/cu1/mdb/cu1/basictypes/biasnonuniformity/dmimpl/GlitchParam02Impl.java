/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dmimpl;

import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.FitParam;
import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.GlitchParam02;

public class GlitchParam02Impl extends FittedParamImpl implements GlitchParam02 {
    private static final long serialVersionUID = 1L;
    public GlitchParam02Impl() {
    }
    public GlitchParam02Impl(FitParam fitParams, byte modelId, byte glitchNumber, double deltaGlitch0, double deltaGlitch1, double kGlitch, double deltaGlitchLim, double eBin, double maxbinAc, double tauRecover) {
        setFitParams(fitParams);
        this.modelId = modelId;
        this.glitchNumber = glitchNumber;
        this.deltaGlitch0 = deltaGlitch0;
        this.deltaGlitch1 = deltaGlitch1;
        this.kGlitch = kGlitch;
        this.deltaGlitchLim = deltaGlitchLim;
        this.eBin = eBin;
        this.maxbinAc = maxbinAc;
        this.tauRecover = tauRecover;
    }
    private double deltaGlitch0;
    private double deltaGlitch1;
    private double deltaGlitchLim;
    private double eBin;
    private byte glitchNumber;
    private double kGlitch;
    private double maxbinAc;
    private byte modelId;
    private double tauRecover;
    public double getDeltaGlitch0() {
        return deltaGlitch0;
    }
    public double getDeltaGlitch1() {
        return deltaGlitch1;
    }
    public double getDeltaGlitchLim() {
        return deltaGlitchLim;
    }
    public double getEBin() {
        return eBin;
    }
    public byte getGlitchNumber() {
        return glitchNumber;
    }
    public double getKGlitch() {
        return kGlitch;
    }
    public double getMaxbinAc() {
        return maxbinAc;
    }
    public byte getModelId() {
        return modelId;
    }
    public double getTauRecover() {
        return tauRecover;
    }
    public void setDeltaGlitch0(double deltaGlitch0) {
        this.deltaGlitch0 = deltaGlitch0;
    }
    public void setDeltaGlitch1(double deltaGlitch1) {
        this.deltaGlitch1 = deltaGlitch1;
    }
    public void setDeltaGlitchLim(double deltaGlitchLim) {
        this.deltaGlitchLim = deltaGlitchLim;
    }
    public void setEBin(double eBin) {
        this.eBin = eBin;
    }
    public void setGlitchNumber(byte glitchNumber) {
        this.glitchNumber = glitchNumber;
    }
    public void setKGlitch(double kGlitch) {
        this.kGlitch = kGlitch;
    }
    public void setMaxbinAc(double maxbinAc) {
        this.maxbinAc = maxbinAc;
    }
    public void setModelId(byte modelId) {
        this.modelId = modelId;
    }
    public void setTauRecover(double tauRecover) {
        this.tauRecover = tauRecover;
    }
}
