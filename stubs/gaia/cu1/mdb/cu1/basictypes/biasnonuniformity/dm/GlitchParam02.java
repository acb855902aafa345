/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm;

public interface GlitchParam02 extends GlitchParam {
    double getDeltaGlitch0();
    double getDeltaGlitch1();
    double getDeltaGlitchLim();
    double getEBin();
    byte getGlitchNumber();
    double getKGlitch();
    double getMaxbinAc();
    byte getModelId();
    double getTauRecover();
    void setDeltaGlitch0(double deltaGlitch0);
    void setDeltaGlitch1(double deltaGlitch1);
    void setDeltaGlitchLim(double deltaGlitchLim);
    void setEBin(double eBin);
    void setGlitchNumber(byte glitchNumber);
    void setKGlitch(double kGlitch);
    void setMaxbinAc(double maxbinAc);
    void setModelId(byte modelId);
    void setTauRecover(double tauRecover);
}
