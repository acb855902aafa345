/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dmimpl;

import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.IntraTdiPhaseAnomalyParam03;
import gaia.cu1.tools.dmimpl.GaiaRootImpl;

public class IntraTdiPhaseAnomalyParam03Impl extends GaiaRootImpl implements IntraTdiPhaseAnomalyParam03 {
    private static final long serialVersionUID = 1L;
    public IntraTdiPhaseAnomalyParam03Impl() {
    }
    public IntraTdiPhaseAnomalyParam03Impl(byte modelId, float[] offsetLut, float[] offsetErrorLut) {
        this.modelId = modelId;
        this.offsetLut = offsetLut;
        this.offsetErrorLut = offsetErrorLut;
    }
    private byte modelId;
    private float[] offsetErrorLut;
    private float[] offsetLut;
    public byte getModelId() {
        return modelId;
    }
    public float[] getOffsetErrorLut() {
        return offsetErrorLut;
    }
    public float[] getOffsetLut() {
        return offsetLut;
    }
    public void setOffsetErrorLut(float[] offsetErrorLut) {
        this.offsetErrorLut = offsetErrorLut;
    }
    public void setOffsetLut(float[] offsetLut) {
        this.offsetLut = offsetLut;
    }
}
