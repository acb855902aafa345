/*
 * Base type for non-negative least-squares solvers, tying together the Algorithm and LeastSquares
 * contracts. It holds the shared state: the weighted design matrix, measurements, unknowns,
 * per-observation errors, covariance and residuals. It also provides the checks used when
 * observations are entered, one on coefficient length and one on remaining row capacity.
 */
package gaia.cu5.caltools.numeric.nnls.algo;

import gaia.cu1.tools.numeric.leastsquares.LeastSquares;
import gaia.cu5.caltools.infra.Algorithm;

import org.apache.commons.math4.legacy.linear.RealMatrix;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class NonNegativeLeastSquares implements Algorithm, LeastSquares {

  protected static final Logger LOGGER            = LoggerFactory.getLogger(NonNegativeLeastSquares.class);

  /**
   * mDim is the row capacity, or maximum number of observations, and nDim is the number of
   * parameters.
   */
  protected int                 mDim;
  protected int                 nDim;
  protected Status              status;
  protected int                 numOfObservation;
  protected int                 maxIterations;
  protected int                 currentIteration;
  protected boolean             solved;
  protected double              chi2;
  protected double              std;
  protected RealMatrix          designMatrix;
  protected RealMatrix          vectorOfUnknowns;
  protected RealMatrix          vectorOfMeasurements;
  protected double[]            vectorOferrors;
  protected double[]            vectorOfFormalErrorsOfParams;
  protected RealMatrix          covarianceMatrix;
  protected double[][]          sqrtCov;
  protected double[]            residuals;

  public enum Status {
    SUCCEEDED, BAD_DIMENSIONS, ITERATIONS_EXCEEDED, NON_INITIALISED, INITIALISED;
  }

  protected boolean isCoefValid(final double coef[]) {
    return nDim == coef.length;
  }

  protected boolean isInputAllowed() {
    // True while a free row remains; with mDim 5, observations are accepted while numOfObservation
    // is 0 to 4.
    return mDim >= numOfObservation + 1;
  }

  public abstract void setMaxIterations(int maxIterations);

  public abstract Status getStatus();

  public abstract double getChi2Reduced();

  public abstract int getMaxIterations();

  public abstract double[][] getCovarMatrix();

}
