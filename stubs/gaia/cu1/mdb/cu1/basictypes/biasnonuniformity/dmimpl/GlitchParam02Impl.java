/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dmimpl;

import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.FitParam;
import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.GlitchParam02;

public class GlitchParam02Impl extends FittedParamImpl implements GlitchParam02 {
    private static final long serialVersionUID = 1L;
    public GlitchParam02Impl() {
    }
    public GlitchParam02Impl(FitParam p0, byte p1, byte p2, double p3, double p4, double p5, double p6, double p7, double p8, double p9) {
        setFitParams(p0);
        this.modelId = p1;
        this.glitchNumber = p2;
        this.deltaGlitch0 = p3;
        this.deltaGlitch1 = p4;
        this.kGlitch = p5;
        this.deltaGlitchLim = p6;
        this.eBin = p7;
        this.maxbinAc = p8;
        this.tauRecover = p9;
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
    public void setDeltaGlitch0(double p0) {
        this.deltaGlitch0 = p0;
    }
    public void setDeltaGlitch1(double p0) {
        this.deltaGlitch1 = p0;
    }
    public void setDeltaGlitchLim(double p0) {
        this.deltaGlitchLim = p0;
    }
    public void setEBin(double p0) {
        this.eBin = p0;
    }
    public void setGlitchNumber(byte p0) {
        this.glitchNumber = p0;
    }
    public void setKGlitch(double p0) {
        this.kGlitch = p0;
    }
    public void setMaxbinAc(double p0) {
        this.maxbinAc = p0;
    }
    public void setModelId(byte p0) {
        this.modelId = p0;
    }
    public void setTauRecover(double p0) {
        this.tauRecover = p0;
    }
}
