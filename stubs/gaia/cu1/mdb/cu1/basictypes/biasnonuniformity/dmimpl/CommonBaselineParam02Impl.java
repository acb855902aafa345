/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dmimpl;

import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.CommonBaselineParam02;
import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.FitParam;

public class CommonBaselineParam02Impl extends FittedParamImpl implements CommonBaselineParam02 {
    private static final long serialVersionUID = 1L;
    public CommonBaselineParam02Impl() {
    }
    public CommonBaselineParam02Impl(FitParam fitParams, byte modelId, double[] coeffs) {
        setFitParams(fitParams);
        this.modelId = modelId;
        this.coeffs = coeffs;
    }
    private double[] coeffs;
    private byte modelId;
    public double[] getCoeffs() {
        return coeffs;
    }
    public byte getModelId() {
        return modelId;
    }
    public void setCoeffs(double[] coeffs) {
        this.coeffs = coeffs;
    }
    public void setModelId(byte modelId) {
        this.modelId = modelId;
    }
}
