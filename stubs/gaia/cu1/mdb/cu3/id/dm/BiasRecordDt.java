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
    void setAcMax(float acMax);
    void setAcMin(float acMin);
    void setBinningAc(byte binningAc);
    void setBinningAl(byte binningAl);
    void setCcdRow(byte ccdRow);
    void setCcdStrip(byte ccdStrip);
    void setCoeffErrors(double[] coeffErrors);
    void setFitRms(float fitRms);
    void setGain(float gain);
    void setIsNormalised(boolean isNormalised);
    void setMeasuredTotalDetectionNoise(double measuredTotalDetectionNoise);
    void setNumDataPoints(int numDataPoints);
    void setSampleAddress(byte sampleAddress);
    void setSampleNumber(byte sampleNumber);
    void setSplineCoeffs(double[] splineCoeffs);
    void setSplineOrder(byte splineOrder);
    void setSqrtCovar(double[][] sqrtCovar);
    void setStatus(BiasRecordStatus status);
    void setStd(double std);
    void setTKnots(long[] tKnots);
}
