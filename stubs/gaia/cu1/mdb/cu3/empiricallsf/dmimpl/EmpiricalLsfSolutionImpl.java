/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.mdb.cu3.empiricallsf.dmimpl;

import gaia.cu1.mdb.cu3.empiricallsf.dm.BasisComponentSet;
import gaia.cu1.mdb.cu3.empiricallsf.dm.ElectronicCorrections;
import gaia.cu1.mdb.cu3.empiricallsf.dm.EmpiricalLsfSolution;
import gaia.cu1.mdb.cu3.empiricallsf.dm.MeanLsf;
import gaia.cu1.mdb.cu3.empiricallsf.dm.SolutionStatus;
import gaia.cu1.tools.dmimpl.GaiaRootImpl;

public class EmpiricalLsfSolutionImpl extends GaiaRootImpl implements EmpiricalLsfSolution {
    private BasisComponentSet basisComponentSet;
    private byte ccdRow;
    private byte ccdStrip;
    private ElectronicCorrections electCor;
    private byte fov;
    private byte gate;
    private MeanLsf meanLsf;
    private gaia.cu1.mdb.cu3.empiricallsf.dm.OpticalCorrections optCor;
    private SolutionStatus status;
    private byte winClass;
    public BasisComponentSet getBasisComponentSet() {
        return basisComponentSet;
    }
    public byte getCcdRow() {
        return ccdRow;
    }
    public byte getCcdStrip() {
        return ccdStrip;
    }
    public ElectronicCorrections getElectCor() {
        return electCor;
    }
    public byte getFov() {
        return fov;
    }
    public byte getGate() {
        return gate;
    }
    public MeanLsf getMeanLsf() {
        return meanLsf;
    }
    public gaia.cu1.mdb.cu3.empiricallsf.dm.OpticalCorrections getOptCor() {
        return optCor;
    }
    public SolutionStatus getStatus() {
        return status;
    }
    public byte getWinClass() {
        return winClass;
    }
    public void setBasisComponentSet(BasisComponentSet basisComponentSet) {
        this.basisComponentSet = basisComponentSet;
    }
    public void setCcdRow(byte ccdRow) {
        this.ccdRow = ccdRow;
    }
    public void setCcdStrip(byte ccdStrip) {
        this.ccdStrip = ccdStrip;
    }
    public void setElectCor(ElectronicCorrections electCor) {
        this.electCor = electCor;
    }
    public void setFov(byte fov) {
        this.fov = fov;
    }
    public void setGate(byte gate) {
        this.gate = gate;
    }
    public void setMeanLsf(MeanLsf meanLsf) {
        this.meanLsf = meanLsf;
    }
    public void setOptCor(gaia.cu1.mdb.cu3.empiricallsf.dm.OpticalCorrections optCor) {
        this.optCor = optCor;
    }
    public void setStatus(SolutionStatus status) {
        this.status = status;
    }
    public void setWinClass(byte winClass) {
        this.winClass = winClass;
    }
}
