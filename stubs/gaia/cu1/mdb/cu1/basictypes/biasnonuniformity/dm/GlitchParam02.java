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
    void setDeltaGlitch0(double p0);
    void setDeltaGlitch1(double p0);
    void setDeltaGlitchLim(double p0);
    void setEBin(double p0);
    void setGlitchNumber(byte p0);
    void setKGlitch(double p0);
    void setMaxbinAc(double p0);
    void setModelId(byte p0);
    void setTauRecover(double p0);
}
