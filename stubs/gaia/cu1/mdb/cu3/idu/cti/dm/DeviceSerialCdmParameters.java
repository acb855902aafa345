/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.mdb.cu3.idu.cti.dm;

import gaia.cu1.tools.dm.GaiaRoot;

public interface DeviceSerialCdmParameters extends GaiaRoot {
    byte getCcdRow();
    byte getCcdStrip();
    Cdm03Parameters[] getCdmParameters();
    double[] getChargeVolumeCoeff();
    double[] getChargeVolumeCoeffError();
    float getGoodnessOfFit();
    int getNumberOfIterations();
    int getNumberOfMeasurements();
    boolean getRetrapping();
    double getRmsResidual();
    void setCcdRow(byte ccdRow);
    void setCcdStrip(byte ccdStrip);
    void setCdmParameters(Cdm03Parameters[] cdmParameters);
    void setChargeVolumeCoeff(double[] chargeVolumeCoeff);
    void setChargeVolumeCoeffError(double[] chargeVolumeCoeffError);
    /**
     * This stub declares a setter for covariance but no getter, so a covariance written through
     * this interface cannot be read back through it.
     */
    void setCovariance(double[][] covariance);
    void setGoodnessOfFit(float goodnessOfFit);
    void setNumberOfIterations(int numberOfIterations);
    void setNumberOfMeasurements(int numberOfMeasurements);
    void setRetrapping(boolean retrapping);
    void setRmsResidual(double rmsResidual);
}
