/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dmimpl;

import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.IntraTdiPhaseAnomalyParam03;
import gaia.cu1.tools.dmimpl.GaiaRootImpl;

public class IntraTdiPhaseAnomalyParam03Impl extends GaiaRootImpl implements IntraTdiPhaseAnomalyParam03 {
    private static final long serialVersionUID = 1L;
    public IntraTdiPhaseAnomalyParam03Impl() {
    }
    public IntraTdiPhaseAnomalyParam03Impl(byte p0, float[] p1, float[] p2) {
        this.modelId = p0;
        this.offsetLut = p1;
        this.offsetErrorLut = p2;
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
    public void setOffsetErrorLut(float[] p0) {
        this.offsetErrorLut = p0;
    }
    public void setOffsetLut(float[] p0) {
        this.offsetLut = p0;
    }
}
