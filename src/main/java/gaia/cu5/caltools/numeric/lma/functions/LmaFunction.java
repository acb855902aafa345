package gaia.cu5.caltools.numeric.lma.functions;

/**
 * Abstract class for calculating functions 
 */
public abstract class LmaFunction {
    
    /**
     * Generates data for a given set of parameters: y[i] = f(x[i])
     * @param x x values to compute the function
     * @param a the set of parameter to be used in computing the function.
     * @return the model generated for the given x and the given set parameters: y[i] = f(x[i])
     */
    public final double[] generateData(double[] x, double[] a) {
        // Same as getModel for implementations that loop over getY, but this one cannot be
        // overridden.
        double[] result = new double[x.length];
        for (int i=0; i<result.length; i++) {
            result[i] = getY(x[i], a);
        }
        return result;
    }
    
    /**
     * Computes partial derivative of f(x) with respect to its parameter parameterIndex
     * @param x the x value where the function will be evaluated
     * @param a the set of parameters used to evaluate the function f(x)
     * @param parameterIndex the index of the parameter with respect to which the function will be derived
     * @param flags flag which are set to true will make the parameter be considered as fixed
     * @return the y value of the partial derivative of the function f(x)
     */
    public abstract double getPartialDerivative(double x, double[] a, int parameterIndex, boolean[] flags);    
    
    /**
     * Computes y value of the function f(x)
     * @param x the x value where the function will be evaluated
     * @param a the set of parameters used to evaluate the function f(x)
     * @return the y value corresponding to f(x)
     */
    public abstract double getY(double x, double[] a);
    
    /**
     * Generates data for a given set of parameters: y[i] = f(x[i])
     * @param x concatenations of x's, each of the row corresponds to a pattern
     * @param a the parameter matrix used to compute the model
     * @return the model generated for the given x and the given set parameters: y[i] = f(x[i])
     */
    public abstract double[] getModel(double[] x, double[] a);
    
    /**
     * The Jacobian matrix J(x,a) = [dY(x_i)/da_j], containing the partial derivatives of the function
     * evaluated at each point.
     * @param x x data
     * @param a the numeric values of the parameters
     * @param flags array of flags, fixed parameters - movable parameters (true/false)
     * @return a matrix of size [ndata x npar] containing the values of the partial derivatives
     */
    public abstract double[][] getJacobian(double[] x, double[] a, boolean[] flags);
    
    /**
     * See method in LmaMultiDimFunction
     * {@link LmaMultiDimFunction#getJacobianByFiniteDifferences(double[][], double[], double[], boolean[])}
     * @param x x data
     * @param a the numeric values of the parameters
     * @param h array of steps for the Jacobian calculation
     * @param f array of flags, fixed parameters - movable parameters (true/false)
     * @return a matrix of size [ndata x npar] containing the values of the partial derivatives
     */
    public double[][] getJacobianByFiniteDifferences(double[] x, double[] a, double[] h, boolean[] f) {
        // a is changed in place while this runs and restored one parameter at a time, so it must
        // not be shared with another thread during the call.
        int nData = x.length;
        int nPar = a.length;
        // Columns of fixed parameters are never written and so stay at the default zero.
        double[][] jac = new double[nData][nPar];
        
        // h and f must be at least as long as a; a zero step for a free parameter divides by zero.
        for (int j=0; j<nPar; j++) {
            if (!f[j]) {
                a[j] = a[j] + h[j];
                double[] model = getModel(x, a);
                for (int i=0; i<nData; i++) {
                    jac[i][j] = model[i];
                }
                // Steps from a+h down to a-h in one move, so the second model is taken 2h away
                // from the first.
                a[j] = a[j] - 2*h[j];
                model = getModel(x, a);
                for (int i=0; i<nData; i++) {
                    // Central difference, for example a model going from 10.2 to 9.8 with h = 0.1
                    // gives (10.2 - 9.8) / 0.2 = 2.
                    jac[i][j] = (jac[i][j]-model[i]) / (2*h[j]);
                }
                // Brings a[j] back to its starting value, up to rounding, before the next
                // parameter is perturbed.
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
     * Required only to compute the associated error of y, if null, it won't be computed.
     * @param flags array of flags, fixed parameters - movable parameters (true/false). Only required for error
     * calculations.
     * @return [f(x), err]; err is NaN if covarianceMatrix is null
     */
    public final double[] getYWithError(double x, double[] a, double[][] covarianceMatrix, boolean[] flags) {
        // The error stays NaN when no covariance is given, so callers can tell it was not
        // computed.
        double[] result = new double[2]; // [y, ye]: y +- ye
        result[0] = getY(x, a);
        result[1] = Double.NaN;
        int nPars = a.length;
        
        if (covarianceMatrix != null) {
            // Fixed parameters get a zero derivative here and so drop out of the error, whatever
            // their covariance entries.
            double[] pds = new double[nPars];
            for (int i = 0; i < nPars; i++) {
                pds[i] = getPartialDerivative(x, a, i, flags);
            }
            
            // dF^2 = Sum_(i,j)[ dF/da_i * dF/da_j * cov_(i,j)]
            double f;
            result[1] = 0.;
            for (int i = 0; i < nPars; i++) {
                // Only the upper triangle is read, so the covariance matrix is taken to be
                // symmetric.
                for (int j = i; j < nPars; j++) {
                    if (j != i) {
                        // Off-diagonal terms appear twice in the full double sum, so one pass over
                        // the upper triangle is doubled.
                        f = 2.;
                    } else {
                        f = 1.;
                    }

                    result[1] += f * pds[i] * pds[j] * covarianceMatrix[i][j];
                }
            }
            
            // A negative sum, possible with a covariance that is not positive semi-definite, gives
            // NaN here.
            result[1] = Math.sqrt(result[1]);   // get with error
        }

        return result;
    }
    
}
