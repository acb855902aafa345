/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dmimpl;

import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.FitParam;
import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.Status;
import gaia.cu1.tools.dmimpl.GaiaRootImpl;

public class FitParamImpl extends GaiaRootImpl implements FitParam {
    private static final long serialVersionUID = 1L;
    public FitParamImpl() {
    }
    public FitParamImpl(double rmsResidual, double chiSquared, int numObs, int numPar, double[][] covar, Status status) {
        this.rmsResidual = rmsResidual;
        this.chiSquared = chiSquared;
        this.numObs = numObs;
        this.numPar = numPar;
        this.covar = covar;
        this.status = status;
    }
    private double chiSquared;
    private double[][] covar;
    private int numObs;
    private int numPar;
    private double rmsResidual;
    private Status status;
    public double getChiSquared() {
        return chiSquared;
    }
    public double[][] getCovar() {
        return covar;
    }
    public int getNumObs() {
        return numObs;
    }
    public int getNumPar() {
        return numPar;
    }
    public double getRmsResidual() {
        return rmsResidual;
    }
    public Status getStatus() {
        return status;
    }
    public void setChiSquared(double chiSquared) {
        this.chiSquared = chiSquared;
    }
    public void setCovar(double[][] covar) {
        this.covar = covar;
    }
    public void setNumObs(int numObs) {
        this.numObs = numObs;
    }
    public void setNumPar(int numPar) {
        this.numPar = numPar;
    }
    public void setRmsResidual(double rmsResidual) {
        this.rmsResidual = rmsResidual;
    }
    public void setStatus(Status status) {
        this.status = status;
    }
}
