/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dmimpl;

import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.CommonBaselineParam01;
import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.FitParam;

public class CommonBaselineParam01Impl implements CommonBaselineParam01, java.io.Serializable {
    private FitParam fitParams;
    private long solutionId;
    private double offsetWrtPrescan;
    public void setOffsetWrtPrescan(double p0) {
        this.offsetWrtPrescan = p0;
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
