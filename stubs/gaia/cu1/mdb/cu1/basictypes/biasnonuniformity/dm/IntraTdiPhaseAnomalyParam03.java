/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm;

public interface IntraTdiPhaseAnomalyParam03 extends IntraTdiPhaseAnomalyParam {
    byte getModelId();
    float[] getOffsetErrorLut();
    float[] getOffsetLut();
    void setOffsetErrorLut(float[] offsetErrorLut);
    void setOffsetLut(float[] offsetLut);
}
