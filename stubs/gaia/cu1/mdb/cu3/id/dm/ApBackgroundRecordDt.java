/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.mdb.cu3.id.dm;

import gaia.cu1.mdb.cu1.basictypes.dm.RecordDt;

public interface ApBackgroundRecordDt extends RecordDt {
    float getAcMax();
    float getAcMin();
    byte getAstSplineOrder();
    byte getCcdRow();
    byte getCcdStrip();
    byte getInstrumentCode();
    boolean getIsNormalised();
    long[] getNodeALtimeAst();
    int getNumDataPoints();
    double[] getSplineCoeffsBack();
    double[][] getSqrtCovarAst();
    ApBackgroundRecordStatus getStatus();
    void setAcMax(float p0);
    void setAcMin(float p0);
    void setAstSplineOrder(byte p0);
    void setCcdRow(byte p0);
    void setCcdStrip(byte p0);
    void setChisq(float p0);
    void setCoeffErrorsBack(double[] p0);
    void setDataMax(float p0);
    void setDataMin(float p0);
    void setInstrumentCode(byte p0);
    void setIsMeasured(boolean p0);
    void setIsNormalised(boolean p0);
    void setMaxDev(float p0);
    void setNodeACposAst(double[] p0);
    void setNodeALtimeAst(long[] p0);
    void setNumDataPoints(int p0);
    void setNumIterations(short p0);
    void setRms(float p0);
    void setSplineCoeffsBack(double[] p0);
    void setSqrtCovarAst(double[][] p0);
    void setStatus(ApBackgroundRecordStatus p0);
    void setStdAst(double p0);
}
