/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.mdb.cu3.id.dm;

import gaia.cu1.mdb.cu1.basictypes.dm.RecordDt;

public interface BiasRecordDt extends RecordDt {
    float getAcMax();
    float getAcMin();
    byte getBinningAc();
    byte getBinningAl();
    byte getCcdRow();
    byte getCcdStrip();
    double[] getCoeffErrors();
    float getFitRms();
    float getGain();
    boolean getIsNormalised();
    double getMeasuredTotalDetectionNoise();
    int getNumDataPoints();
    byte getSampleAddress();
    byte getSampleNumber();
    double[] getSplineCoeffs();
    byte getSplineOrder();
    double[][] getSqrtCovar();
    BiasRecordStatus getStatus();
    double getStd();
    long[] getTKnots();
    void setAcMax(float p0);
    void setAcMin(float p0);
    void setBinningAc(byte p0);
    void setBinningAl(byte p0);
    void setCcdRow(byte p0);
    void setCcdStrip(byte p0);
    void setCoeffErrors(double[] p0);
    void setFitRms(float p0);
    void setGain(float p0);
    void setIsNormalised(boolean p0);
    void setMeasuredTotalDetectionNoise(double p0);
    void setNumDataPoints(int p0);
    void setSampleAddress(byte p0);
    void setSampleNumber(byte p0);
    void setSplineCoeffs(double[] p0);
    void setSplineOrder(byte p0);
    void setSqrtCovar(double[][] p0);
    void setStatus(BiasRecordStatus p0);
    void setStd(double p0);
    void setTKnots(long[] p0);
}
