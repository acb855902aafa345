/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm;

public interface FlushParam02 extends FlushParam {
    double getDBin();
    double getDeltaFlush1();
    double getMaxbinAc();
    byte getModelId();
    double getTauFlush();
    double getTauRecover();
    void setDBin(double p0);
    void setDeltaFlush1(double p0);
    void setMaxbinAc(double p0);
    void setModelId(byte p0);
    void setTauFlush(double p0);
    void setTauRecover(double p0);
}
