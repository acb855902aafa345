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
    void setChiSquared(double chiSquared);
    void setCovar(double[][] covar);
    void setNumObs(int numObs);
    void setNumPar(int numPar);
    void setRmsResidual(double rmsResidual);
    void setStatus(Status status);
}
