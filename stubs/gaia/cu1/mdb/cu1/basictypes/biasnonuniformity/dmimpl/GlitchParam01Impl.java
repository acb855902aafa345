/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dmimpl;

import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.GlitchParam01;

public class GlitchParam01Impl extends FittedParamImpl implements GlitchParam01 {
    private static final long serialVersionUID = 1L;
    private double deltaGlitchLim;
    public void setDeltaGlitchLim(double deltaGlitchLim) {
        this.deltaGlitchLim = deltaGlitchLim;
    }
}
