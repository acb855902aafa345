/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dmimpl;

import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.FitParam;
import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.GlitchParam01;

public class GlitchParam01Impl implements GlitchParam01, java.io.Serializable {
    private FitParam fitParams;
    private long solutionId;
    private double deltaGlitchLim;
    public void setDeltaGlitchLim(double p0) {
        this.deltaGlitchLim = p0;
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
