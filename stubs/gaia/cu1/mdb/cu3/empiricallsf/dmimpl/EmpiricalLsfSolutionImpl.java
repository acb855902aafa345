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
    public void setBasisComponentSet(BasisComponentSet p0) {
        this.basisComponentSet = p0;
    }
    public void setCcdRow(byte p0) {
        this.ccdRow = p0;
    }
    public void setCcdStrip(byte p0) {
        this.ccdStrip = p0;
    }
    public void setElectCor(ElectronicCorrections p0) {
        this.electCor = p0;
    }
    public void setFov(byte p0) {
        this.fov = p0;
    }
    public void setGate(byte p0) {
        this.gate = p0;
    }
    public void setMeanLsf(MeanLsf p0) {
        this.meanLsf = p0;
    }
    public void setOptCor(gaia.cu1.mdb.cu3.empiricallsf.dm.OpticalCorrections p0) {
        this.optCor = p0;
    }
    public void setStatus(SolutionStatus p0) {
        this.status = p0;
    }
    public void setWinClass(byte p0) {
        this.winClass = p0;
    }
}
