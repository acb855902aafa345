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
    void setBasisComponentSet(BasisComponentSet p0);
    void setCcdRow(byte p0);
    void setCcdStrip(byte p0);
    void setElectCor(ElectronicCorrections p0);
    void setFov(byte p0);
    void setGate(byte p0);
    void setMeanLsf(MeanLsf p0);
    void setOptCor(gaia.cu1.mdb.cu3.empiricallsf.dm.OpticalCorrections p0);
    void setStatus(SolutionStatus p0);
    void setWinClass(byte p0);
}
