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
    void setCcdRow(byte p0);
    void setCcdStrip(byte p0);
    void setCdmParameters(Cdm03Parameters[] p0);
    void setChargeVolumeCoeff(double[] p0);
    void setChargeVolumeCoeffError(double[] p0);
    void setCovariance(double[][] p0);
    void setGoodnessOfFit(float p0);
    void setNumberOfIterations(int p0);
    void setNumberOfMeasurements(int p0);
    void setRetrapping(boolean p0);
    void setRmsResidual(double p0);
}
