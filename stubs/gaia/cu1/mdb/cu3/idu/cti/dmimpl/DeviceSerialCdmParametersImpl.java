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
    public void setCcdRow(byte ccdRow) {
        this.ccdRow = ccdRow;
    }
    public void setCcdStrip(byte ccdStrip) {
        this.ccdStrip = ccdStrip;
    }
    public void setCdmParameters(Cdm03Parameters[] cdmParameters) {
        this.cdmParameters = cdmParameters;
    }
    public void setChargeVolumeCoeff(double[] chargeVolumeCoeff) {
        this.chargeVolumeCoeff = chargeVolumeCoeff;
    }
    public void setChargeVolumeCoeffError(double[] chargeVolumeCoeffError) {
        this.chargeVolumeCoeffError = chargeVolumeCoeffError;
    }
    public void setCovariance(double[][] covariance) {
        this.covariance = covariance;
    }
    public void setGoodnessOfFit(float goodnessOfFit) {
        this.goodnessOfFit = goodnessOfFit;
    }
    public void setNumberOfIterations(int numberOfIterations) {
        this.numberOfIterations = numberOfIterations;
    }
    public void setNumberOfMeasurements(int numberOfMeasurements) {
        this.numberOfMeasurements = numberOfMeasurements;
    }
    public void setRetrapping(boolean retrapping) {
        this.retrapping = retrapping;
    }
    public void setRmsResidual(double rmsResidual) {
        this.rmsResidual = rmsResidual;
    }
}
