/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dmimpl;

import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.FitParam;
import gaia.cu1.tools.dmimpl.GaiaRootImpl;

/** Common part of the common-baseline, flush and glitch parameters: the statistics of their fit. */
public abstract class FittedParamImpl extends GaiaRootImpl {
    private static final long serialVersionUID = 1L;
    private FitParam fitParams;
    public FitParam getFitParams() {
        return fitParams;
    }
    public void setFitParams(FitParam fitParams) {
        this.fitParams = fitParams;
    }
}
