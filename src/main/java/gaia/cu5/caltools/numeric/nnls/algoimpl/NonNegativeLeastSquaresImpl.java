/*
 * Solves a bounded least-squares problem with the active-set method of Lawson and Hanson, keeping
 * every unknown at or above zero. init allocates fixed capacity, inputObs stores each observation
 * as a row scaled by 1/err, and solve runs the active-set loop. After the loop, solve derives the
 * covariance, unweighted residuals, RMS and chi-square, in that order. Rows beyond the entered
 * observations stay zero, so they add nothing to the products or the solves.
 */
package gaia.cu5.caltools.numeric.nnls.algoimpl;

import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.numeric.leastsquares.HouseholderCommonLeastSquares;
import gaia.cu5.caltools.numeric.nnls.algo.NonNegativeLeastSquares;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.math4.legacy.linear.MatrixUtils;
import org.apache.commons.math4.legacy.linear.RealMatrix;
import org.apache.commons.math4.legacy.linear.SingularValueDecomposition;

public class NonNegativeLeastSquaresImpl extends NonNegativeLeastSquares {

  private static final String NAME    = "NonNegativeLeastSquares-Lawson NNLS";
  private static final String VERSION = "1.0";

  private double              norm;

  @Override
  public void reset() {
    designMatrix = null;
    vectorOfUnknowns = null;
    vectorOfMeasurements = null;
    covarianceMatrix = null;
    vectorOferrors = new double[0];
    maxIterations = 0;
    vectorOfFormalErrorsOfParams = new double[0];
    sqrtCov = new double[0][0];
    mDim = 0;
    nDim = 0;
    numOfObservation = 0;
    std = 0;
    maxIterations = 0;
    residuals = new double[0];
    chi2 = 0.0;
    solved = false;
    status = Status.NON_INITIALISED;

  }

  @Override
  public void invoke() throws GaiaException {
    solve();
  }

  @Override
  public void solve() {
    // Requires init to have been called; otherwise mDim and nDim are 0 and only the status
    // changes.
    if (mDim > 0 && nDim > 0 && vectorOfMeasurements.getRowDimension() == mDim) {

      norm = Math.max(designMatrix.getNorm(), vectorOfMeasurements.getNorm());

      vectorOfUnknowns = solveNNLS();
      solved = true;
      calcCovar();
      // Residuals must be computed before calcSTD and calcChi2, because both read them.
      calcResiduals(numOfObservation);
      calcSTD();
      calcChi2();
      status = Status.SUCCEEDED;
    } else {
      status = Status.BAD_DIMENSIONS;
    }
  }

  private RealMatrix solveNNLS() {

    // p holds the free indices, solved without constraint; z holds the indices pinned at zero. All
    // indices start in z.
    List<Integer> p = new ArrayList<>();
    List<Integer> z = new ArrayList<>();

    int i = 0;
    int xm = designMatrix.getColumnDimension();
    int xn = 1;

    while (i < designMatrix.getColumnDimension()) {
      z.add(i++);
    }

    vectorOfUnknowns = MatrixUtils.createRealMatrix(xm, 1);
    currentIteration = 0;

    while (currentIteration < maxIterations) {
      // w = A^T(b - Ax) is the negative gradient of the squared residual norm at the current x.
      RealMatrix w = designMatrix.transpose()
          .multiply(vectorOfMeasurements.subtract(designMatrix.multiply(vectorOfUnknowns)));
      if (z.size() == 0 || isAllNegative(w)) {
        break;
      }
      // Moves the index in z with the largest w into p; on a tie the earlier index in z wins.
      int t = z.get(0);
      double max = w.getEntry(t, 0);
      for (i = 1; i < z.size(); i++) {
        if (w.getEntry(z.get(i), 0) > max) {
          t = z.get(i);
          max = w.getEntry(z.get(i), 0);
        }
      }

      p.add(t);
      z.remove((Integer) t);

      boolean allPositive = false;
      RealMatrix matrixZ;
      // Repeats the restricted solve until every free component is strictly positive, each failing
      // pass moving zeroed indices back to z.
      while (!allPositive) {
        matrixZ = step6(p, xm, xn);

        allPositive = step7(p, z, matrixZ);
      }
      printVectorOfUnknowns();
      currentIteration++;
    }

    printVectorOfUnknowns();

    return vectorOfUnknowns;
  }

  private boolean isAllNegative(final RealMatrix w) {
    boolean result = true;
    for (int i = 0; i < w.getRowDimension(); i++) {
      // The tolerance scales with the data; with norm 100, entries up to 1e-13 count as
      // non-positive.
      result &= (w.getEntry(i, 0) <= 1e-15 * norm);
    }
    return result;
  }

  private RealMatrix step6(final List<Integer> p, final int xm, final int xn) {
    int i = 0;
    // Keeps only the design-matrix columns listed in p, in p's order.
    RealMatrix matrixEP = MatrixUtils.createRealMatrix(vectorOfMeasurements.getRowDimension(), p.size());
    for (i = 0; i < p.size(); i++) {
      for (int j = 0; j < matrixEP.getRowDimension(); j++) {
        matrixEP.setEntry(j, i, designMatrix.getEntry(j, p.get(i)));
      }
    }

    SingularValueDecomposition decomp = new SingularValueDecomposition(matrixEP);
    // Least-squares solution over those columns; entry i belongs to parameter p.get(i).
    RealMatrix matrixZprime = decomp.getSolver().solve(vectorOfMeasurements);

    // Scatters the solution back to full length, leaving the indices in z at 0.
    RealMatrix matrixZ = MatrixUtils.createRealMatrix(xm, xn);
    for (i = 0; i < p.size(); i++) {
      matrixZ.setEntry(p.get(i), 0, matrixZprime.getEntry(i, 0));
    }
    return matrixZ;
  }

  private boolean step7(final List<Integer> p, final List<Integer> z, final RealMatrix matrixZ) {
    boolean allPositive = true;

    int i = 0;
    for (i = 0; i < p.size(); i++) {
      allPositive &= matrixZ.getEntry(p.get(i), 0) > 0;
    }

    if (allPositive) {
      vectorOfUnknowns = matrixZ;
    }
    else {
      double alpha = Double.MAX_VALUE;
      // Smallest step along the failing (non-positive) components
      for (i = 0; i < p.size(); i++) {
        int q = p.get(i);
        if (matrixZ.getEntry(q, 0) <= 0) {
          double xq = vectorOfUnknowns.getEntry(q, 0);
          // Fraction of the way from x to z at which component q reaches zero; with x_q 2 and z_q
          // -2 it is 0.5.
          if (alpha > xq / (xq - matrixZ.getEntry(q, 0))) {
            alpha = xq / (xq - matrixZ.getEntry(q, 0));
          }
        }
      }

      // x + alpha(z - x) keeps every component non-negative and brings at least the limiting one
      // to zero.
      vectorOfUnknowns = vectorOfUnknowns.add(matrixZ.subtract(vectorOfUnknowns).scalarMultiply(alpha));

      // Move zero values from p to z
      for (i = p.size() - 1; i >= 0; i--) {
        if (Math.abs(vectorOfUnknowns.getEntry(p.get(i), 0)) < 1e-15) {
          z.add(p.remove(i));
        }
      }
    }
    return allPositive;
  }

  @Override
  public void init(final int nObsMax,
                   final int nPar) {
    designMatrix = MatrixUtils.createRealMatrix(nObsMax, nPar);
    vectorOfUnknowns = MatrixUtils.createRealMatrix(nPar, 1);
    vectorOfMeasurements = MatrixUtils.createRealMatrix(nObsMax, 1);
    vectorOferrors = new double[nObsMax];
    covarianceMatrix = MatrixUtils.createRealMatrix(nPar, nPar);
    vectorOfFormalErrorsOfParams = new double[nPar];

    // Triangular shape; with nPar 3, the rows have lengths 3, 2 and 1.
    sqrtCov = new double[nPar][];
    for (int i = 0; i < nPar; i++) {
      sqrtCov[i] = new double[nPar - i];
    }

    mDim = nObsMax;
    nDim = nPar;
    numOfObservation = 0;
    std = 0;
    // Default limit on outer iterations; 10 observations and 3 parameters give 9000.
    maxIterations = 300 * mDim * nDim;
    residuals = new double[nObsMax];
    chi2 = 0.0;
    solved = false;
    status = Status.INITIALISED;
  }

  @Override
  public int inputObs(final double[] coef,
                      final double obs,
                      final double err) {
    if (isCoefValid(coef) && isInputAllowed()) {
      // The raw error is kept so that residuals and chi2 can undo the weighting later.
      vectorOferrors[numOfObservation] = err;
      double weight = 1.0;
      // A zero or negative error gives unit weight; an error of 0.5 doubles both the row and the
      // observation.
      if (err > Double.MIN_VALUE) {
        weight = 1.0 / err;
      }

      vectorOfMeasurements.setEntry(numOfObservation, 0, obs * weight);
      for (int i = 0; i < coef.length; i++) {
        designMatrix.setEntry(numOfObservation, i, coef[i] * weight);
      }

      numOfObservation++;
      solved = false;
    }

    // Returns the count unchanged when the row is rejected for its length or for lack of capacity.
    return numOfObservation;
  }

  @Override
  public int inputObs(final double[] coef,
                      final double obs) {
    return inputObs(coef, obs, 1.0);
  }

  @Override
  public void setMaxIterations(final int maxIterations) {
    this.maxIterations = maxIterations;
  }

  @Override
  public Status getStatus() {
    return status;
  }

  @Override
  public double getSolution(final double[] x,
                            final double[] e) {
    // Returns -1 without writing anything when the array sizes do not match, and 0 after copying.
    if ((x.length != vectorOfUnknowns.getRowDimension() || e.length != vectorOfFormalErrorsOfParams.length)) {
      return -1D;
    }

    for (int i = 0; i < x.length; i++) {
      x[i] = vectorOfUnknowns.getEntry(i, 0);
    }

    for (int i = 0; i < e.length; i++) {
      e[i] = vectorOfFormalErrorsOfParams[i];
    }

    return 0D;
  }

  @Override
  public double getStd() {
    return std;
  }

  @Override
  public double getChi2() {
    return chi2;
  }

  @Override
  public double getChi2Reduced() {
    // Uses the number of observations actually entered and not the capacity from init().
    return getChi2() / (numOfObservation - nDim);
  }

  @Override
  public void getResidual(final double[] obs,
                          final double[] err) {
    // Copies nothing unless obs is no longer than the number of entered observations.
    if (obs.length <= numOfObservation) {
      System.arraycopy(residuals, 0, obs, 0, obs.length);
      System.arraycopy(vectorOferrors, 0, err, 0, err.length);
    }
  }

  public void getResidual(final double[] obs) {
    if (obs.length <= numOfObservation) {
      System.arraycopy(residuals, 0, obs, 0, obs.length);
    }
  }

  @Override
  public double[][] getSqrtCov() {
    // The clone is shallow, so its rows are the same arrays as sqrtCov's.
    return sqrtCov.clone();
  }

  @Override
  public void applySolution(final double[] coef,
                            final double[] output) {
    if (isCoefValid(coef)) {
      double error = 0.0;
      double sum = 0.0;
      // Accumulates c^T C c, the variance of the predicted value; output must hold at least two
      // entries.
      for (int i = 0; i < covarianceMatrix.getRowDimension(); i++) {
        for (int k = 0; k < covarianceMatrix.getColumnDimension(); k++) {
          sum += covarianceMatrix.getEntry(i, k) * coef[i] * coef[k];
        }
      }
      error = Math.sqrt(sum);
      output[0] = HouseholderCommonLeastSquares.dotQuick(coef, vectorOfUnknowns.getColumn(0));
      output[1] = error;
    }
  }

  public double applySolution(final double[] coef) {
    return HouseholderCommonLeastSquares.dotQuick(coef, vectorOfUnknowns.getColumn(0));
  }

  @Override
  public String getAlgorithmName() {
    return NAME;
  }

  @Override
  public String getAlgorithmVersion() {
    return VERSION;
  }

  @Override
  public int getMaxIterations() {
    return maxIterations;
  }

  @Override
  public double[][] getCovarMatrix() {
    return covarianceMatrix.getData();
  }

  private void printVectorOfUnknowns() {
    if (LOGGER.isTraceEnabled()) {
      LOGGER.trace("Iteration: " + currentIteration + "/" + maxIterations);
      LOGGER.trace("Vector of Unknowns: " + vectorOfUnknowns.toString());
    }
  }

  private void calcCovar() {
    // Inverts A^T A over all parameters, including any held at zero by the constraint.
    RealMatrix temp = designMatrix.transpose().multiply(designMatrix);
    SingularValueDecomposition decomp = new SingularValueDecomposition(temp);
    covarianceMatrix = decomp.getSolver().getInverse();

    for (int i = 0; i < nDim; i++) {
      vectorOfFormalErrorsOfParams[i] = Math.sqrt(covarianceMatrix.getEntry(i, i));
    }
    temp = null;
  }

  private void calcSTD() {
    double sumOfResiduals = 0D;
    double[] residuals = new double[numOfObservation];
    getResidual(residuals);

    for (final double residual : residuals) {
      sumOfResiduals += residual * residual;
    }

    // RMS of the unweighted residuals; residuals of 1, -1 and 2 give sqrt(6/3), about 1.41.
    std = Math.sqrt(sumOfResiduals / numOfObservation);
  }

  private void calcResiduals(final int length) {
    residuals = new double[length];
    for (int i = 0; i < residuals.length; i++) {
      // Same weight as applied in inputObs
      double weight = vectorOferrors[i] > Double.MIN_VALUE ? 1.0 / vectorOferrors[i] : 1.0;
      // Divides the weight back out, returning the observation and its row to their original
      // units; with err 0.5, a stored 6 becomes 3.
      double m = vectorOfMeasurements.getEntry(i, 0) / weight;
      double[] coef = designMatrix.getRow(i);
      for (int k = 0; k < coef.length; k++) {
        coef[k] /= weight;
      }

      residuals[i] = m - applySolution(coef);
    }
  }

  private void calcChi2() {
    chi2 = 0.0;
    // Calculate chi squared limited to numOfObservation
    for (int i = 0; i < numOfObservation; i++) {
      double weight = 1.0 / vectorOferrors[i];
      // Scaling each unweighted residual by 1/err makes chi2 the sum of (r/err)^2.
      double weightedResidual = residuals[i] * weight;
      chi2 += weightedResidual * weightedResidual;
    }
  }

}
