/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.mdb.cu3.idu.cti.dmimpl;

import gaia.cu1.mdb.cu3.idu.cti.dm.Cdm03Parameters;
import gaia.cu1.mdb.cu3.idu.cti.dm.DeviceSerialCdmParameters;
import gaia.cu1.tools.dmimpl.GaiaRootImpl;

public class DeviceSerialCdmParametersImpl extends GaiaRootImpl implements DeviceSerialCdmParameters {
    private byte ccdRow;
    private byte ccdStrip;
    private Cdm03Parameters[] cdmParameters;
    private double[] chargeVolumeCoeff;
    private double[] chargeVolumeCoeffError;
    private float goodnessOfFit;
    private int numberOfIterations;
    private int numberOfMeasurements;
    private boolean retrapping;
    private double rmsResidual;
    private double[][] covariance;
    public byte getCcdRow() {
        return ccdRow;
    }
    public byte getCcdStrip() {
        return ccdStrip;
    }
    public Cdm03Parameters[] getCdmParameters() {
        return cdmParameters;
    }
    public double[] getChargeVolumeCoeff() {
        return chargeVolumeCoeff;
    }
    public double[] getChargeVolumeCoeffError() {
        return chargeVolumeCoeffError;
    }
    public float getGoodnessOfFit() {
        return goodnessOfFit;
    }
    public int getNumberOfIterations() {
        return numberOfIterations;
    }
    public int getNumberOfMeasurements() {
        return numberOfMeasurements;
    }
    public boolean getRetrapping() {
        return retrapping;
    }
    public double getRmsResidual() {
        return rmsResidual;
    }
    public void setCcdRow(byte p0) {
        this.ccdRow = p0;
    }
    public void setCcdStrip(byte p0) {
        this.ccdStrip = p0;
    }
    public void setCdmParameters(Cdm03Parameters[] p0) {
        this.cdmParameters = p0;
    }
    public void setChargeVolumeCoeff(double[] p0) {
        this.chargeVolumeCoeff = p0;
    }
    public void setChargeVolumeCoeffError(double[] p0) {
        this.chargeVolumeCoeffError = p0;
    }
    public void setCovariance(double[][] p0) {
        this.covariance = p0;
    }
    public void setGoodnessOfFit(float p0) {
        this.goodnessOfFit = p0;
    }
    public void setNumberOfIterations(int p0) {
        this.numberOfIterations = p0;
    }
    public void setNumberOfMeasurements(int p0) {
        this.numberOfMeasurements = p0;
    }
    public void setRetrapping(boolean p0) {
        this.retrapping = p0;
    }
    public void setRmsResidual(double p0) {
        this.rmsResidual = p0;
    }
}
