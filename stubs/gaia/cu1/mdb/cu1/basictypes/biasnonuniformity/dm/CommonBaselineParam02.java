/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm;

public interface CommonBaselineParam02 extends CommonBaselineParam {
    double[] getCoeffs();
    byte getModelId();
    void setCoeffs(double[] coeffs);
    void setModelId(byte modelId);
}
