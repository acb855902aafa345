/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.mdb.cu1.basictypes.dm;

import gaia.cu1.tools.dm.GaiaRoot;

public interface HouseholderSolution extends GaiaRoot {
    double[] getLhsInfoArray();
    int getNObs();
    int getNPar();
    int getNRejected();
    double[] getRhsInfoArray();
    double getSqResidual();
    void setLhsInfoArray(double[] lhsInfoArray);
    void setNObs(int nObs);
    void setNPar(int nPar);
    void setNRejected(int nRejected);
    void setRhsInfoArray(double[] rhsInfoArray);
    void setSqResidual(double sqResidual);
}
