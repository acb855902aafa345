/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dmimpl;

import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.FitParam;
import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.Status;
import gaia.cu1.tools.dmimpl.GaiaRootImpl;

public class FitParamImpl extends GaiaRootImpl implements FitParam {
    private static final long serialVersionUID = 1L;
    public FitParamImpl() {
    }
    public FitParamImpl(double p0, double p1, int p2, int p3, double[][] p4, Status p5) {
        this.rmsResidual = p0;
        this.chiSquared = p1;
        this.numObs = p2;
        this.numPar = p3;
        this.covar = p4;
        this.status = p5;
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
    public void setChiSquared(double p0) {
        this.chiSquared = p0;
    }
    public void setCovar(double[][] p0) {
        this.covar = p0;
    }
    public void setNumObs(int p0) {
        this.numObs = p0;
    }
    public void setNumPar(int p0) {
        this.numPar = p0;
    }
    public void setRmsResidual(double p0) {
        this.rmsResidual = p0;
    }
    public void setStatus(Status p0) {
        this.status = p0;
    }
}
