/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm;

import gaia.cu1.tools.dm.GaiaRoot;

public interface FitParam extends GaiaRoot {
    double getChiSquared();
    double[][] getCovar();
    int getNumObs();
    int getNumPar();
    double getRmsResidual();
    Status getStatus();
    void setChiSquared(double p0);
    void setCovar(double[][] p0);
    void setNumObs(int p0);
    void setNumPar(int p0);
    void setRmsResidual(double p0);
    void setStatus(Status p0);
}
