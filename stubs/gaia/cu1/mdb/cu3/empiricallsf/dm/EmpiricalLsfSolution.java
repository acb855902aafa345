/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.mdb.cu3.empiricallsf.dm;

import gaia.cu1.tools.dm.GaiaRoot;

public interface EmpiricalLsfSolution extends GaiaRoot {
    BasisComponentSet getBasisComponentSet();
    byte getCcdRow();
    byte getCcdStrip();
    ElectronicCorrections getElectCor();
    byte getFov();
    byte getGate();
    MeanLsf getMeanLsf();
    gaia.cu1.mdb.cu3.empiricallsf.dm.OpticalCorrections getOptCor();
    SolutionStatus getStatus();
    byte getWinClass();
    void setBasisComponentSet(BasisComponentSet basisComponentSet);
    void setCcdRow(byte ccdRow);
    void setCcdStrip(byte ccdStrip);
    void setElectCor(ElectronicCorrections electCor);
    void setFov(byte fov);
    void setGate(byte gate);
    void setMeanLsf(MeanLsf meanLsf);
    void setOptCor(gaia.cu1.mdb.cu3.empiricallsf.dm.OpticalCorrections optCor);
    void setStatus(SolutionStatus status);
    void setWinClass(byte winClass);
}
