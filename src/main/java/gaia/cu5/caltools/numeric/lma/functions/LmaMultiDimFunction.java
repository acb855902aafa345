package gaia.cu5.caltools.numeric.lma.functions;

/**
 * Abstract class for calculating functions with more than one dimension in the x data points
 */
public abstract class LmaMultiDimFunction {
    
    /**
     * Computes partial derivative of f(x) with respect to its parameter parameterIndex
     * @param x the x value where the function will be evaluated
     * @param a the set of parameters used to evaluate the function f(x)
     * @param parameterIndex the index of the parameter with respect to which the function will be derived
     * @param flags flag which are set to true will make the parameter be considered as fixed
     * @return the y value of the partial derivative of the function f(x)
     */
    public abstract double getPartialDerivative(double[] x, double[] a, int parameterIndex, boolean[] flags);    
    
    /**
     * Computes y value of the function f(x)
     * @param x the x value where the function will be evaluated
     * @param a the set of parameters used to evaluate the function f(x)
     * @return the y value corresponding to f(x)
     */
    public abstract double getY(double[] x, double[] a);
    
    /**
     * Generates data for a given set of parameters: y[i] = f(x[i])
     * @param x concatenations of x's, each of the row corresponds to a pattern
     * @param a the parameter matrix used to compute the model
     * @return the model generated for the given x and the given set parameters: y[i] = f(x[i])
     */
    public abstract double[] getModel(double[][] x, double[] a);
    
    /**
     * The Jacobian matrix J(x,a) = [dY(x_i)/da_j], containing the partial derivatives of the function
     * evaluated at each point.
     * @param x x data
     * @param a the numeric values of the parameters
     * @param flags array of flags, fixed parameters - movable parameters (true/false)
     * @return a matrix of size [ndata x npar] containing the values of the partial derivatives
     */
    public abstract double[][] getJacobian(double[][] x, double[] a, boolean[] flags);
    
    /**
     * The analytical Jacobian is replaced by a result calculated using finite differences. This is useful when
     * the implementation of the getJacobian() method is not straightforward.
     * The Jacobian, J(x,a) = [dY(x_i)/da_j], contains the numeric values of the partial derivatives
     * of the function evaluated at each point.
     * These are calculated with finite steps:
     * (FY(x_i, A_j + dA_j) - FY(x_i, A_j - dA_j))/(2*dA_j)
     * Fixed parameters get a zero derivative.
     * <p>
     * <b>Note:</b> If the parameters A are 'very big' then A+dA can be equal to A, leading to a wrong derivative.
     * <p>This method can be overriden in the children classes to implement a better calculation of dA steps
     * @param x x data
     * @param a the numeric values of the parameters; temporarily modified and restored
     * @param h array of steps for the Jacobian calculation
     * @param f array of flags, fixed parameters - movable parameters (true/false)
     * @return a matrix of size [ndata x npar] containing the values of the partial derivatives
     */
    public double[][] getJacobianByFiniteDifferences(double[][] x, double[] a, double[] h, boolean[] f) {
        // a is changed in place during the loop and restored afterward, so it must not be read by
        // another thread meanwhile.
        int nData = x.length;
        int nPar = a.length;
        // Columns of fixed parameters are left at the default zero.
        double[][] jac = new double[nData][nPar];
        
        // h and f must be at least as long as a; a zero step for a free parameter divides by zero.
        for (int j=0; j<nPar; j++) {
            if (!f[j]) {
                a[j] = a[j] + h[j];
                double[] model = getModel(x, a);

                // Keep the forward model until the backward model is available to subtract.
                for (int i=0; i<nData; i++) {
                    jac[i][j] = model[i];
                }

                // Steps from a+h down to a-h in one move.
                a[j] = a[j] - 2*h[j];
                model = getModel(x, a);

                for (int i=0; i<nData; i++) {
                    // Central difference: for example, 5.3 and 4.7 with h = 0.3 give 0.6 / 0.6 =
                    // 1.
                    jac[i][j] = (jac[i][j]-model[i]) / (2*h[j]);
                }

                // Returns a[j] to its start value, up to rounding, so each parameter is perturbed
                // on its own.
                a[j] = a[j] + h[j];
            }
        }
        
        return jac;
    }
    
    /**
     * The value of the function at a given point f(x) = y, with the associated error, f+-err.
     * @param x the point at which the function is evaluated
     * @param a the numeric values of the parameters
     * @param covarianceMatrix the covariance matrix corresponding to the current solution (nPars x nPars)
     * Required only to compute the associated error of y, if null, it won't be computed
     * @param flags array of flags, fixed parameters - movable parameters (true/false). Only required for error
     * calculations.
     * @return [f(x), err]; err is NaN if covarianceMatrix is null
     */
    public final double[] getYWithError(double[] x, double[] a, double[][] covarianceMatrix, boolean[] flags) {
        double[] result = new double[2]; // [y, ye]: y +- ye
        // With no covariance matrix only this value is meaningful; the error stays NaN.
        result[0] = getY(x, a);
        result[1] = Double.NaN;
        int nPars = a.length;
        
        if (covarianceMatrix != null) {
            // Fixed parameters have zero derivatives, so they add nothing to the error.
            double[] pds = new double[nPars];
            for (int i = 0; i < nPars; i++) {
                pds[i] = getPartialDerivative(x, a, i, flags);
            }
            
            // dF^2 = Sum_(i,j)[ dF/da_i * dF/da_j * cov_(i,j)]
            double f;
            result[1] = 0.;
            for (int i = 0; i < nPars; i++) {
                // Reads only the upper triangle, taking the covariance as symmetric.
                for (int j = i; j < nPars; j++) {
                    if (j != i) {
                        // Each off-diagonal pair appears twice in the full sum, so it is doubled
                        // here.
                        f = 2.;
                    } else {
                        f = 1.;
                    }

                    result[1] += f * pds[i] * pds[j] * covarianceMatrix[i][j];
                }
            }
            
            // NaN when rounding or a covariance that is not positive semi-definite makes the sum
            // negative.
            result[1] = Math.sqrt(result[1]);   // get with error
        }
        return result;
    }
    
}
