/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm;

public interface FlushParam02 extends FlushParam {
    double getDBin();
    double getDeltaFlush1();
    double getMaxbinAc();
    byte getModelId();
    double getTauFlush();
    double getTauRecover();
    void setDBin(double dBin);
    void setDeltaFlush1(double deltaFlush1);
    void setMaxbinAc(double maxbinAc);
    void setModelId(byte modelId);
    void setTauFlush(double tauFlush);
    void setTauRecover(double tauRecover);
}
