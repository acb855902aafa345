/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dmimpl;

import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.CommonBaselineParam02;
import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.FitParam;

public class CommonBaselineParam02Impl extends FittedParamImpl implements CommonBaselineParam02 {
    private static final long serialVersionUID = 1L;
    public CommonBaselineParam02Impl() {
    }
    public CommonBaselineParam02Impl(FitParam p0, byte p1, double[] p2) {
        setFitParams(p0);
        this.modelId = p1;
        this.coeffs = p2;
    }
    private double[] coeffs;
    private byte modelId;
    public double[] getCoeffs() {
        return coeffs;
    }
    public byte getModelId() {
        return modelId;
    }
    public void setCoeffs(double[] p0) {
        this.coeffs = p0;
    }
    public void setModelId(byte p0) {
        this.modelId = p0;
    }
}
