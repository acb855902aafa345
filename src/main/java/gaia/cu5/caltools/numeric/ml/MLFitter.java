/*
 * Holds the inputs and outputs of a one-step maximum-likelihood parameter update. The caller
 * supplies measured samples, the model value of each sample, the model's derivatives with respect
 * to each parameter, ron and the current parameter estimates. An implementation's invoke then
 * fills in the updated parameters, their errors and covariance, a chi-square proxy, the deviance
 * and the degrees of freedom. The matrix and right-hand side are held as fields so they can be
 * reused across calls.
 */
package gaia.cu5.caltools.numeric.ml;

import gaia.cu5.caltools.infra.Algorithm;

import org.apache.commons.math4.legacy.linear.RealMatrix;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class MLFitter implements Algorithm {

  public enum Solver {
    CHOL, SVD;
  }

  protected Logger     logger            = LoggerFactory.getLogger(MLFitter.class);
  protected double[]   data;
  protected double[]   modelValues;
  /**
   * Indexed [parameter][sample], so each row is as long as data.
   */
  protected double[][] modelFirstDerivs;
  protected double     ron;
  protected double[]   paramEstimates;
  protected double[]   updatedParams;
  protected double[]   updatedParamErrs;
  protected double     chi2Proxy;
  protected double     deviance;
  protected int        dof;
  protected Solver     solver;
  /**
   * When false, the implementation sizes mat, rhs and numParameters from paramEstimates on its
   * next invoke; setting it true skips that sizing, so the existing sizes must still match.
   */
  protected boolean    isInitialised;
  protected int        numParameters;
  protected RealMatrix mat;
  protected double[]   rhs;
  protected double[]   residual;
  /**
   * Scales the solved step before it is added; the default of 1 applies the full step.
   */
  protected double     dampingFactor     = 1;
  protected RealMatrix cov;                  // NOSONAR

  public double[] getUpdatedParams() {
    return updatedParams;
  }

  public double[] getUpdatedParamErrs() {
    return updatedParamErrs;
  }

  public double getChi2Proxy() {
    return chi2Proxy;
  }

  public double getDeviance() {
    return deviance;
  }

  public int getDof() {
    return dof;
  }

  public RealMatrix getCovariance() {
    return cov;
  }

  public void setData(final double[] data) {
    this.data = data;
  }

  public void setModelValues(final double[] modelValues) {
    this.modelValues = modelValues;
  }

  public void setModelFirstDerivs(final double[][] modelFirstDerivs) {
    this.modelFirstDerivs = modelFirstDerivs;
  }

  public void setRon(final double ron) {
    this.ron = ron;
  }

  public void setParamEstimates(final double[] paramEstimates) {
    this.paramEstimates = paramEstimates;
  }

  public void setSolver(final Solver solver) {
    this.solver = solver;
  }

  public void setInitialised(final boolean isInitialised) {
    this.isInitialised = isInitialised;
  }

  public void setDampingFactor(final double dampingFactor) {
    this.dampingFactor = dampingFactor;
  }

}
