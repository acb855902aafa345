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
    void setAcMax(float acMax);
    void setAcMin(float acMin);
    void setAstSplineOrder(byte astSplineOrder);
    void setCcdRow(byte ccdRow);
    void setCcdStrip(byte ccdStrip);
    void setChisq(float chisq);
    void setCoeffErrorsBack(double[] coeffErrorsBack);
    void setDataMax(float dataMax);
    void setDataMin(float dataMin);
    void setInstrumentCode(byte instrumentCode);
    void setIsMeasured(boolean isMeasured);
    void setIsNormalised(boolean isNormalised);
    void setMaxDev(float maxDev);
    void setNodeACposAst(double[] nodeACposAst);
    void setNodeALtimeAst(long[] nodeALtimeAst);
    void setNumDataPoints(int numDataPoints);
    void setNumIterations(short numIterations);
    void setRms(float rms);
    void setSplineCoeffsBack(double[] splineCoeffsBack);
    void setSqrtCovarAst(double[][] sqrtCovarAst);
    void setStatus(ApBackgroundRecordStatus status);
    void setStdAst(double stdAst);
}
