/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm;

import gaia.cu1.tools.dm.GaiaRoot;

public interface GlitchParam extends GaiaRoot {
    FitParam getFitParams();
    void setFitParams(FitParam fitParams);
}
