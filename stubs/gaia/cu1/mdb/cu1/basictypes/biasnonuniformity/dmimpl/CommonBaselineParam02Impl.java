/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dmimpl;

import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.CommonBaselineParam02;
import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.FitParam;

public class CommonBaselineParam02Impl implements CommonBaselineParam02, java.io.Serializable {
    public CommonBaselineParam02Impl() {
    }
    public CommonBaselineParam02Impl(FitParam p0, byte p1, double[] p2) {
        this.fitParams = p0;
        this.modelId = p1;
        this.coeffs = p2;
    }
    private double[] coeffs;
    private byte modelId;
    private FitParam fitParams;
    private long solutionId;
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
    public FitParam getFitParams() {
        return fitParams;
    }
    public void setFitParams(FitParam p0) {
        this.fitParams = p0;
    }
    public long getSolutionId() {
        return solutionId;
    }
    public void setSolutionId(long p0) {
        this.solutionId = p0;
    }
}
