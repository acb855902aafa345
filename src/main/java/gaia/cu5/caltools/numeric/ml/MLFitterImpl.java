/*
 * Computes one damped Gauss-Newton step of a weighted fit, where each sample's variance is its
 * model value plus ron squared. invoke adds up chi2Proxy, deviance, the normal matrix and the
 * right-hand side over all samples whose model value is not negative. It then solves for parameter
 * deltas with a Cholesky or SVD decomposition, scales them by dampingFactor and adds them to
 * paramEstimates. The inverse of the normal matrix becomes the covariance, and the square roots of
 * its diagonal become the parameter errors. reset returns every field to a sentinel value, so the
 * next invoke sizes its arrays again.
 */
package gaia.cu5.caltools.numeric.ml;

import gaia.cu1.tools.exception.GaiaException;
import gaia.cu5.caltools.util.ArrayUtil;

import java.util.Arrays;

import org.apache.commons.math4.legacy.linear.CholeskyDecomposition;
import org.apache.commons.math4.legacy.linear.DecompositionSolver;
import org.apache.commons.math4.legacy.linear.MatrixUtils;
import org.apache.commons.math4.legacy.linear.RealVector;
import org.apache.commons.math4.legacy.linear.SingularValueDecomposition;

public class MLFitterImpl extends MLFitter {

  private static final String VERSION = "1.0.0";
  private static final String NAME    = "Single Iteration Maximum Likelihood Fitter";

  @Override
  public String getAlgorithmName() {
    return NAME;
  }

  @Override
  public String getAlgorithmVersion() {
    return VERSION;
  }

  @Override
  public void invoke() throws GaiaException {
    // Sizing happens only on the first call or after reset; later calls keep numParameters, so
    // paramEstimates must keep its length.
    if (!isInitialised) {
      init();
    }
    
    residual = new double[data.length];
    // For example, 20 samples, 3 parameters and 2 negative model values leave dof at 15.
    dof = data.length - numParameters;
    // mat and rhs are reused between calls and must start from zero, or sums from an earlier call
    // would carry over.
    zeroMatrix();
    Arrays.fill(rhs, 0);
    chi2Proxy = 0;
    deviance = 0;
    for (int i = 0; i < data.length; i++) {
      final double modelValue = modelValues[i];
      // A sample with a negative model value is left out of every sum, and its residual stays 0.
      if (modelValue < 0) {
        if (logger.isDebugEnabled()) {
          logger.debug("Invalid model value[" + i + "] = " + modelValue + ", ron2: " + ron * ron);
        }
        dof--;
      } else {
        final double var = modelValue + ron * ron;
        double diff = data[i] - modelValue;
        chi2Proxy += diff * diff / var;
        double term1 = data[i] + ron * ron;
        // Deviance term per sample uses the data plus ron squared. For example data 10, model 8,
        // ron 0 gives -2*10*ln(0.8) - 2*2, about 0.46.
        deviance -= 2 * (term1 * Math.log(var / term1) + diff);
        residual[i] = diff;
        final double factor = 1 / (modelValue + ron * ron);
        // Builds the weighted normal equations: mat[k][l] gains d_k*d_l/var and rhs[k] gains
        // d_k*diff/var, so mat stays symmetric.
        for (int k = 0; k < numParameters; k++) {
          double hold = factor * modelFirstDerivs[k][i];
          for (int l = 0; l < numParameters; l++) {
            mat.addToEntry(k, l, hold * modelFirstDerivs[l][i]);
          }
          rhs[k] += hold * residual[i];
        }
      }
    }
    
    DecompositionSolver decompSolver = null;
    
    switch (solver) {
      case CHOL:
        // The symmetry threshold of Double.MAX_VALUE accepts any matrix as symmetric, and the
        // positivity threshold of 0 makes the decomposition throw when the matrix is not positive
        // definite.
        final CholeskyDecomposition chol = new CholeskyDecomposition(mat, Double.MAX_VALUE, 0.0);
        decompSolver = chol.getSolver();
        break;
      case SVD:
        final SingularValueDecomposition svd = new SingularValueDecomposition(mat);
        decompSolver = svd.getSolver();
        break;
      default:
        break;
    }
    final RealVector paramDeltas = decompSolver.solve(MatrixUtils.createRealVector(rhs));

    final double[] paramDeltasArray = paramDeltas.toArray();
    //Dampen the parameter deltas: 
    for (int i = 0; i < paramDeltasArray.length; i++) {
      // For example, a delta of 2.0 with a damping factor of 0.5 becomes 1.0.
      paramDeltasArray[i] *= dampingFactor;
    }
    updatedParams = ArrayUtil.addArrays(paramEstimates, paramDeltasArray);
    // The covariance comes from the normal matrix alone, so dampingFactor does not affect it or
    // the errors below.
    cov = decompSolver.getInverse();

    updatedParamErrs = new double[numParameters];
    for (int i = 0; i < numParameters; i++) {
      updatedParamErrs[i] = Math.sqrt(cov.getEntry(i, i));
    }
  }

  private void zeroMatrix() {
    for (int i = 0; i < numParameters; i++) {
      for (int j = 0; j < numParameters; j++) {
        mat.setEntry(i, j, 0);
      }
    }
  }

  private void init() {
    numParameters = paramEstimates.length;
    mat = MatrixUtils.createRealMatrix(numParameters, numParameters);
    rhs = new double[numParameters];
    updatedParamErrs = new double[numParameters];
    isInitialised = true;
  }

  @Override
  public void reset() {
    chi2Proxy = Double.NaN;
    data = null;
    dof = Integer.MIN_VALUE;
    modelFirstDerivs = null;
    modelValues = null;
    paramEstimates = null;
    ron = Double.NaN;
    updatedParamErrs = null;
    updatedParams = null;
    numParameters = Integer.MIN_VALUE;
    mat = null;
    rhs = null;
    residual = null;
    isInitialised = false;
    solver = Solver.CHOL;
    dampingFactor = 1.0;
    cov = null;
  }

}
