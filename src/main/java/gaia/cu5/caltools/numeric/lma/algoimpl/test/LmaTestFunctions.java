package gaia.cu5.caltools.numeric.lma.algoimpl.test;

import gaia.cu5.caltools.numeric.lma.functions.LmaFunction;
import gaia.cu5.caltools.numeric.lma.functions.LmaMultiDimFunction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Container for all sample functions used in different LmaAlgorithms unit tests
 */
public class LmaTestFunctions {
    
    /**
     * Shared by every nested test function below, so warnings from any of them are logged under
     * this class name.
     */
    private static final Logger LOGGER  = LoggerFactory.getLogger(LmaTestFunctions.class);
    
    /** An example function of type y = a0*x + a1 */
    protected static  class ExampleFunction extends LmaFunction {
        
        /**
         * Computes y value of the function f(x)
         * @param x the x value where the function will be evaluated
         * @param a the set of parameters used to evaluate the function f(x)
         * @return the y value corresponding to f(x)
         */
        @Override
        public double getY(double x, double[] a) {
            // Linear in both parameters, so a fit should recover a0 and a1 exactly from noise-free
            // data, for example a = {2, 1} gives y = 7 at x = 3.
            return a[0]*x + a[1];
        }
        
        /**
         * Computes partial derivative of f(x) with respect to its parameter parameterIndex
         * @param x the x value where the function will be evaluated
         * @param a the set of parameters used to evaluate the function f(x)
         * @param parameterIndex the index of the parameter with respect to which the function will be derived
         * @param f flag which are set to true will make the parameter be considered as fixed
         * @return the y value of the partial derivative of the function f(x)
         */
        @Override
        public double getPartialDerivative(double x, double[] a, int parameterIndex, boolean[] f) {
            // NaN is the result for any index other than 0 or 1 that is not flagged as fixed, so a
            // bad index shows up in the Jacobian rather than throwing.
            double result = Double.NaN;

            // The fixed flag is checked before the index, so a fixed parameter yields 0 even for
            // an index with no derivative branch; f must be at least as long as the highest index
            // asked for.
            if (f[parameterIndex]) {
                result = 0.;
            }
            // Partial derivative d/da0 = x
            else if (parameterIndex == 0) {
                result = x;
            }
            // Partial derivative d/da1 = 1.
            else if (parameterIndex == 1) {
                result = 1.;
            } else {
                LOGGER.warn("ExampleFunction - getPartialDerivative() - Returning NaN ");
            }
            
            return result;
            
        }
        
        /**
         * Generates data for a given set of parameters: y[i] = f(x[i])
         * @param x concatenations of x’s, each of the row corresponds to a pattern
         * @param a the parameter matrix used to compute the model
         * @return the model generated for the given x and the given set parameters: y[i] = f(x[i])
         */
        @Override
        public double[] getModel(double[] x, double[] a) {
            // One model value per x; an empty x gives an empty model.
            double[] model = new double[x.length];
            
            for (int i = 0; i < x.length; i++) {
                model[i] = this.getY(x[i], a);
            }
            
            return model;
        }
        
        /**
         * Computes Jacobian for a given x point and set of parameters
         * {@link Function#getJacobian(double[], double[], boolean[])}
         */
        @Override
        public double[][] getJacobian(double[] x, double[] a, boolean[] f) {
            // The Jacobian width follows a.length, so passing more parameters than the formula
            // uses fills the extra columns with NaN and logs a warning per data point.
            double[][] jac = new double[x.length][a.length];
            for (int i = 0; i < x.length; i++) {
                for (int j = 0; j < a.length; j++) {
                    jac[i][j] = this.getPartialDerivative(x[i], a, j, f);
                }
            }
            return jac;
        }
        
    }
    
    /** An example function of type y = a0*x^2 + a1*x + a2 */
    protected static  class QuadraticFunction extends LmaFunction {
        
        /**
         * Computes y value of the function f(x)
         * @param x the x value where the function will be evaluated
         * @param a the set of parameters used to evaluate the function f(x)
         * @return the y value corresponding to f(x)
         */
        @Override
        public double getY(double x, double[] a) {
            // For example a = {1, -2, 3} at x = 2 gives 4 - 4 + 3 = 3.
            return a[0]*x*x + a[1]*x + a[2];
        }
        
        /**
         * Computes partial derivative of f(x) with respect to its parameter parameterIndex
         * @param x the x value where the function will be evaluated
         * @param a the set of parameters used to evaluate the function f(x)
         * @param parameterIndex the index of the parameter with respect to which the function will be derived
         * @param f flag which are set to true will make the parameter be considered as fixed
         * @return the y value of the partial derivative of the function f(x)
         */
        @Override
        public double getPartialDerivative(double x, double[] a, int parameterIndex, boolean[] f) {
            // A fixed parameter contributes nothing to the Jacobian, which keeps the fit from
            // moving it.
            if (f[parameterIndex]) {
                return 0.;
            }
            
            double result;
            switch (parameterIndex) {
                // Partial derivative d/da0 = x^2
                case 0:
                    result = x*x;
                    break;
                    
                // Partial derivative d/da1 = x
                case 1:
                    result = x;
                    break;
                
                // Partial derivative d/da2 = 1.
                case 2:
                    result = 1.;
                    break;
                
                // Any index past 2 that is not fixed yields NaN plus a warning, once per call.
                default:
                    LOGGER.warn("QuadraticFunction - getPartialDerivative() - Returning NaN ");
                    result = Double.NaN;
            }
            
            return result;
        }
        
        /**
         * Generates data for a given set of parameters: y[i] = f(x[i])
         * @param x concatenations of x’s, each of the row corresponds to a pattern
         * @param a the parameter matrix used to compute the model
         * @return the model generated for the given x and the given set parameters: y[i] = f(x[i])
         */
        @Override
        public double[] getModel(double[] x, double[] a) {
            double[] model = new double[x.length];
            
            for (int i = 0; i < x.length; i++) {
                model[i] = this.getY(x[i], a);
            }
            
            return model;
        }
        
        /**
         * Computes Jacobian for a given x point and set of parameters
         * {@link Function#getJacobian(double[], double[], boolean[])}
         */
        @Override
        public double[][] getJacobian(double[] x, double[] a, boolean[] f) {
            // Each row holds the derivatives at one x; columns follow the order of a, including
            // fixed ones as zero columns.
            double[][] jac = new double[x.length][a.length];
            for (int i = 0; i < x.length; i++) {
                for (int j = 0; j < a.length; j++) {
                    jac[i][j] = this.getPartialDerivative(x[i], a, j, f);
                }
            }
            return jac;
        }
        
    }
    
    /** An example function of type y = a0*x0 + a1*x1 + a2 for multi dimensional rows of X (2 columns per row) */
    protected static  class MultiDimExampleFunction extends LmaMultiDimFunction {
        
        /**
         * Computes y value of the function f(x)
         * @param x the x value where the function will be evaluated
         * @param a the set of parameters used to evaluate the function f(x)
         * @return the y value corresponding to f(x)
         */
        @Override
        public double getY(double[] x, double[] a) {
            // Only the first two columns of each row are read; a row shorter than two throws,
            // longer rows have their extra columns ignored.
            return a[0]*x[0] + a[1]*x[1] + a[2];
        }
        
        /**
         * Computes partial derivative of f(x) with respect to its parameter parameterIndex
         * @param x the x value where the function will be evaluated
         * @param a the set of parameters used to evaluate the function f(x)
         * @param parameterIndex the index of the parameter with respect to which the function will be derived
         * @param f flag which are set to true will make the parameter be considered as fixed
         * @return the y value of the partial derivative of the function f(x)
         */
        @Override
        public double getPartialDerivative(double[] x, double[] a, int parameterIndex, boolean[] f) {
            // Fixed flags take precedence over the index, matching the single-dimension examples.
            if (f[parameterIndex]) {
                return 0.;
            }
            double value = 0.;
            switch (parameterIndex) {
                // Partial derivative d/da0 = x[0]
                case 0:
                    value = x[0];
                    break;
                    
                // Partial derivative d/da1 = x[1]
                case 1:
                    value = x[1];
                    break;
                
                // Partial derivative d/da2 = 1.
                case 2:
                    value = 1.;
                    break;
                
                default:
                    LOGGER.warn("MultiDimExampleFunction - getPartialDerivative() - Returning NaN ");
                    value = Double.NaN;
            }
            return value;
        }
        
        /**
         * Generates data for a given set of parameters: y[i] = f(x[i])
         * @param x concatenations of x’s, each of the row corresponds to a pattern
         * @param a the parameter matrix used to compute the model
         * @return the model generated for the given x and the given set parameters: y[i] = f(x[i])
         */
        @Override
        public double[] getModel(double[][] x, double[] a) {
            // One model value per row of x, not per column.
            double[] model = new double[x.length];
            
            for (int i = 0; i < x.length; i++) {
                model[i] = this.getY(x[i], a);
            }
            
            return model;
        }
        
        /**
         * Computes Jacobian for a given x point and set of parameters
         * {@link LmaMultiDimFunction#getJacobian(double[][], double[], boolean[])}
         */
        @Override
        public double[][] getJacobian(double[][] x, double[] a, boolean[] f) {
            // Rows of the Jacobian match rows of x; each row's derivatives are taken with that
            // row's two coordinates.
            double[][] jac = new double[x.length][a.length];
            for (int i = 0; i < x.length; i++) {
                for (int j = 0; j < a.length; j++) {
                    jac[i][j] = this.getPartialDerivative(x[i], a, j, f);
                }
            }
            return jac;
        }
        
    }
    
    /** Auxiliary function, corresponding to y = a0*sin(x/a1) */
    protected static class SinLmaFunction extends LmaFunction {
        
        /**
         * Computes y value of the function f(x)
         * @param x the x value where the function will be evaluated
         * @param a the set of parameters used to evaluate the function f(x)
         * @return the y value corresponding to f(x)
         */
        @Override
        public double getY(double x, double[] a) {
            // a1 divides x, so a1 = 0 gives an infinite or NaN argument to sin.
            return a[0]*Math.sin(x/a[1]); // y = a0*sin(x/a1)
        }
        
        /**
         * Computes partial derivative of f(x) with respect to its parameter parameterIndex
         * @param x the x value where the function will be evaluated
         * @param a the set of parameters used to evaluate the function f(x)
         * @param parameterIndex the index of the parameter with respect to which the function will be derived
         * @param f flag which are set to true will make the parameter be considered as fixed
         * @return the y value of the partial derivative of the function f(x)
         */
        @Override
        public double getPartialDerivative(double x, double[] a, int parameterIndex, boolean[] f) {
            // Stays NaN only when the index is neither fixed nor 0 or 1.
            double result = Double.NaN;
            
            if (f[parameterIndex]) {
                result = 0.;
            } else if (parameterIndex == 0) {
                // Partial derivative d/da0 = sin(x/a1)
                result = Math.sin(x/a[1]);
            } else if (parameterIndex == 1) {
                // Partial derivative d/da1 = a0*cos(x/a1)*(-x/a1^2)
                result = a[0]*Math.cos(x/a[1])*(-x)/(a[1]*a[1]);
            } else {
                // Reached for an unflagged index above 1, once per data point when called from the
                // Jacobian.
                LOGGER.warn("SinLmaFunction - getPartialDerivative() - Returning NaN ");
            }
            return result;
        }
        
        /**
         * Generates data for a given set of parameters: y[i] = f(x[i])
         * @param x concatenations of x’s, each of the row corresponds to a pattern
         * @param a the parameter matrix used to compute the model
         * @return the model generated for the given x and the given set parameters: y[i] = f(x[i])
         */
        @Override
        public double[] getModel(double[] x, double[] a) {
            // Evaluates the same formula as getY point by point.
            double[] model = new double[x.length];
            
            for (int i = 0; i < x.length; i++) {
                model[i] = this.getY(x[i], a);
            }
            
            return model;
        }
        
        /**
         * Computes Jacobian for a given x point and set of parameters
         * {@link Function#getJacobian(double[], double[], boolean[])}
         */
        @Override
        public double[][] getJacobian(double[] x, double[] a, boolean[] f) {
            // Entries for parameter 1 blow up as a1 approaches 0, because of the a1 squared
            // denominator.
            double[][] jac = new double[x.length][a.length];
            for (int i = 0; i < x.length; i++) {
                for (int j = 0; j < a.length; j++) {
                    jac[i][j] = this.getPartialDerivative(x[i], a, j, f);
                }
            }
            return jac;
        }
    }

    /** A made up example function of type y = a0 + a1*exp(-x/a3) + a2*exp(-x/a4) */
    protected static  class Function extends LmaFunction {
        
        /**
         * Computes y value of the function f(x)
         * @param x the x value where the function will be evaluated
         * @param a the set of parameters used to evaluate the function f(x)
         * @return the y value corresponding to f(x)
         */
        @Override
        public double getY(double x, double[] a) {
            // y = A0 + A1 * exp(-x/A3) + A2 * exp(-x/A4)
            return a[0] + a[1]*Math.exp(-x/a[3]) + a[2]*Math.exp(-x/a[4]);
        }
        
        /**
         * Computes partial derivative of f(x) with respect to its parameter parameterIndex
         * @param x the x value where the function will be evaluated
         * @param a the set of parameters used to evaluate the function f(x)
         * @param parameterIndex the index of the parameter with respect to which the function will be derived
         * @param f flag which are set to true will make the parameter be considered as fixed
         * @return the y value of the partial derivative of the function f(x)
         */
        @Override
        public double getPartialDerivative(double x, double[] a, int parameterIndex, boolean[] f) {
            // Analytical partial derivatives
            if (f[parameterIndex]) {
                // Returning early means a fixed parameter never reaches the switch, so it cannot
                // trigger the NaN warning.
                return 0.;
            }
            
            // a3 and a4 are decay lengths and divide x, so zero values give infinite or NaN
            // results.
            double rtn;
            switch (parameterIndex) {
                // Partial derivatives d/dA0 = 1
                case 0:
                    // a0 is an additive offset, so its derivative is 1 at every x.
                    rtn = 1;
                    break;
                    
                // Partial derivatives d/dA1 = exp(-x/A3)
                case 1:
                    rtn = Math.exp(-x/a[3]);
                    break;
                    
                // Partial derivatives d/dA2 = exp(-x/A4)
                case 2:
                    rtn = Math.exp(-x/a[4]);
                    break;
                    
                // Partial derivatives d/dA3 = A1*exp(-x/A3)*x*A3^-2
                case 3:
                    // Positive sign because differentiating exp(-x/a3) with respect to a3 gives
                    // exp(-x/a3) * x / a3^2; for example a1 = 2, a3 = 1, x = 1 gives 2 * e^-1 ≈
                    // 0.736.
                    rtn = a[1]*Math.exp(-x/a[3])*x*Math.pow(a[3],-2);
                    break;
            
                // Partial derivatives d/dA4 = A2*exp(-x/A4)*x*A4^-2
                case 4:
                    rtn = a[2]*Math.exp(-x/a[4])*x*Math.pow(a[4],-2);
                    break;
                    
                // Returns directly so the NaN is not stored in rtn; any index past 4 that is not
                // fixed ends here.
                default:
                    LOGGER.warn("Function - getPartialDerivative() - Returning NaN ");
                    return Double.NaN;
            }
            return rtn;
        }
        
        /**
         * Generates data for a given set of parameters: y[i] = f(x[i])
         * @param x concatenations of x’s, each of the row corresponds to a pattern
         * @param a the parameter matrix used to compute the model
         * @return the model generated for the given x and the given set parameters: y[i] = f(x[i])
         */
        @Override
        public double[] getModel(double[] x, double[] a) {
            // Mirrors getY so that generated data and the fitted model agree.
            double[] model = new double[x.length];
            
            for (int i = 0; i < x.length; i++) {
                model[i] = this.getY(x[i], a);
            }
            
            return model;
        }
        
        /**
         * Computes Jacobian for a given x point and set of parameters
         * {@link Function#getJacobian(double[], double[], boolean[])}
         */
        @Override
        public double[][] getJacobian(double[] x, double[] a, boolean[] f) {
            // The analytic counterpart of the finite-difference version in FunctionFiniteDiffJac;
            // both should give nearly the same matrix for the same inputs.
            double[][] jac = new double[x.length][a.length];
            for (int i = 0; i < x.length; i++) {
                for (int j = 0; j < a.length; j++) {
                    jac[i][j] = this.getPartialDerivative(x[i], a, j, f);
                }
            }
            return jac;
        }
        
    }

    /** The same made up function as {@link Function}, but with getJacobian() computed by the base class
     * finite differences method */
    protected static  class FunctionFiniteDiffJac extends LmaMultiDimFunction {
        
        /**
         * Computes y value of the function f(x)
         * @param x the x value where the function will be evaluated
         * @param a the set of parameters used to evaluate the function f(x)
         * @return the y value corresponding to f(x)
         */
        @Override
        public double getY(double[] x, double[] a) {
            // NOT USED IN THIS CASE
            return Double.NaN;
        }
        
        /**
         * Computes partial derivative of f(x) with respect to its parameter parameterIndex
         * @param x the x value where the function will be evaluated
         * @param a the set of parameters used to evaluate the function f(x)
         * @param parameterIndex the index of the parameter with respect to which the function will be derived
         * @param f flag which are set to true will make the parameter be considered as fixed
         * @return the y value of the partial derivative of the function f(x)
         */
        @Override
        public double getPartialDerivative(double[] x, double[] a, int parameterIndex, boolean[] f) {
            // NOT USED IN THIS CASE
            return Double.NaN;
        }
        
        /**
         * Generates data for a given set of parameters: y[i] = f(x[i])
         * @param x concatenations of x’s, each of the row corresponds to a pattern
         * @param a the parameter matrix used to compute the model
         * @return the model generated for the given x and the given set parameters: y[i] = f(x[i])
         */
        @Override
        public double[] getModel(double[][] x, double[] a) {
            // Only the first column of each row is used as x, so rows must have at least one
            // column.
            double[] model = new double[x.length];
            
            for (int i = 0; i < x.length; i++) {
                // y = A0 + A1 * exp(-x/A3) + A2 * exp(-x/A4)
                model[i] = a[0] + a[1] * Math.exp(-x[i][0] / a[3]) + a[2] * Math.exp(-x[i][0] / a[4]);
            }
            
            return model;
        }
        
        /**
         * Computes Jacobian for a given x point and set of parameters
         * {@link LmaMultiDimFunction#getJacobian(double[][], double[], boolean[])}
         */
        @Override
        public double[][] getJacobian(double[][] x, double[] a, boolean[] f) {
            // Using the base class method to get jac via finite differences
            double[] h = new double[] {1, 1, 1, 0.1, 0.1};
            // h has five steps, so a must have exactly five entries or the base method indexes out
            // of range or skips parameters; the smaller 0.1 steps apply to the decay lengths a3
            // and a4.
            return this.getJacobianByFiniteDifferences(x, a, h, f);
        }
        
    }
    
}
