/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.mdb.cu1.basictypes.dmimpl;

import gaia.cu1.mdb.cu1.basictypes.dm.HouseholderSolution;
import gaia.cu1.tools.dmimpl.GaiaRootImpl;

public class HouseholderSolutionImpl extends GaiaRootImpl implements HouseholderSolution {
    private static final long serialVersionUID = 1L;
    private double[] lhsInfoArray;
    private int nObs;
    private int nPar;
    private int nRejected;
    private double[] rhsInfoArray;
    private double sqResidual;
    public double[] getLhsInfoArray() {
        return lhsInfoArray;
    }
    public int getNObs() {
        return nObs;
    }
    public int getNPar() {
        return nPar;
    }
    public int getNRejected() {
        return nRejected;
    }
    public double[] getRhsInfoArray() {
        return rhsInfoArray;
    }
    public double getSqResidual() {
        return sqResidual;
    }
    public void setLhsInfoArray(double[] lhsInfoArray) {
        this.lhsInfoArray = lhsInfoArray;
    }
    public void setNObs(int nObs) {
        this.nObs = nObs;
    }
    public void setNPar(int nPar) {
        this.nPar = nPar;
    }
    public void setNRejected(int nRejected) {
        this.nRejected = nRejected;
    }
    public void setRhsInfoArray(double[] rhsInfoArray) {
        this.rhsInfoArray = rhsInfoArray;
    }
    public void setSqResidual(double sqResidual) {
        this.sqResidual = sqResidual;
    }
}
