package gaia.cu5.caltools.numeric.lma.algo;

import gaia.cu5.caltools.infra.Algorithm;
import gaia.cu5.caltools.numeric.lma.functions.LmaFunction;
import gaia.cu5.caltools.numeric.lma.functions.LmaMultiDimFunction;

/**
 * Abstract class prescribing the interface with which LevenbergMarquardt
 * implementations should comply.
 */

public abstract class LevenbergMarquardt implements Algorithm {

    /** Specifies the status of the algorithm. */
    public enum Status {
        
        /** LevenbergMarquardt status. */
        UNDEFINED,
        /** LevenbergMarquardt status. */
        READY,
        /** LevenbergMarquardt status. */
        INVALID,
        /** LevenbergMarquardt status. */
        FAILED,
        /** LevenbergMarquardt status. */
        SUCCEEDED
    };

    /**
     * 
     * @return the parameters used in the fit
     */
    public abstract double[] getParameters();

    /**
     * @return flags of which parameters, if any, are fixed during the fit.
     */
    public abstract boolean[] getFixedParameters();
    
    /**
     * @return the number of iterations performed by the Levenberg-Marquardt fit.
     */
    public abstract int getNumIterations();

    /**
     * @return the goodness of the fit, i.e. the chi^2 divided by the number of
     *         data points minus the number of parameters.
     */
    public abstract float getChi2Goodness();

    /**
     * 
     * @return the covariance matrix as a two-dimensional double[] array.
     *         Implementations of this interface must check first if the array
     *         is void, and if so reconstruct it before returning it
     */
    public abstract double[][] getCovariance();

    /**
     * 
     * @return the standard errors of the parameters. If necessary, the
     *         covariance matrix is calculated before returning this array.
     */
    public abstract double[] getStandardErrorsOfParameters();

    /**
     * @return the chi^2 value (chisq, chi squared) of the fit
     */
    public abstract double getChiSq();

    /**
     * @return Root-Mean-Squared (RMS) error of the model fit with respect to the data.
     */
    public abstract double getRMS();
    
    /**
     * @return 1.48 times the median of the absolute values of all residuals of the model fit.
     */
    public abstract double getRobustRMS();

    /**
     * Sets up a one-dimensional function and its data for the fit. After this
     * call the fit is ready for minimization, which is done by invoke().
     * @param parameters
     *            The vector of initial values for the parameters a
     * @param lowerLimit parameter lower limits
     * @param upperLimit parameter upper limits
     * @param data
     *            The 2-D array containing the x- and the y-values
     * @param weights
     *            The weights. Can be set to null, then all weights are set to 1
     */
    public final void setFunction(final LmaFunction function, final double[] parameters,
                                  final double[][] data, final double[] weights, final boolean[] fixed,
                                  final double[] lowerLimit, final double[] upperLimit) {
        // The x values are repacked as one-element rows so the one-dimensional function can run
        // through the multi-dimensional setFunction; row 0 of data holds x and row 1 holds y, and
        // both rows are expected to have the same length.
        final double[][] xDataPoints = new double[data[0].length][1];
        for (int i = 0; i < data[0].length; i++) {
            xDataPoints[i][0] = data[0][i];
        }
        
        // The adapter looks only at x[0] of each point. For example, data {{1,2,3},{5,6,7}} turns
        // into x points {{1},{2},{3}} with y {5,6,7}.
        setFunction(new LmaMultiDimFunction() {
            // The wrapped function is captured once, so reusing this adapter always calls the
            // function given to this setFunction call.
            private final LmaFunction f = function;
            
            // adapt the one-dimensional function to the multi-dimensional interface
            @Override
            public double getPartialDerivative(final double[] x, final double[] a, final int ma, final boolean[] fixed) {
                return f.getPartialDerivative(x[0], a, ma, fixed);
            }
            
            @Override
            public double getY(final double[] x, final double[] a) {
                return f.getY(x[0], a);
            }

            @Override
            public double[] getModel(final double[][] xx, final double[] a) {
                // The model is one getY call per data point, so its length equals the number of x
                // points.
                final double[] model = new double[xx.length];
                for (int i=0; i<xx.length; i++) {
                    model[i] = getY(xx[i], a);
                }
                return model;
            }

            @Override
            public double[][] getJacobian(final double[][] xx, final double[] a, final boolean[] fixed) {
                // The Jacobian is indexed [data point][parameter]. Each entry comes from
                // getPartialDerivative, and the fixed flags are passed through unchanged for the
                // function to honour.
                final double[][] jac = new double[xx.length][a.length];
                for (int i=0; i<xx.length; i++) {
                    for (int j=0; j<a.length; j++) {
                        jac[i][j] = getPartialDerivative(xx[i], a, j, fixed);
                    }
                }
                return jac;
            }
        },
        parameters,
        data[1],
        xDataPoints,
        weights,
        fixed,
        lowerLimit,
        upperLimit);
    }

    /**
     * Sets up the function and the data for the fit. After this call the fit
     * is ready for minimization, which is done by invoke().
     *
     * @param function
     *            The LmaMultiDimFunction object that is used to calculate
     *            the model and the partial derivatives.
     * @param parameters
     *            The vector of initial values for the parameters a
     * @param yDataPoints
     *            The 1-D array containing the y-values of the points
     * @param xDataPoints
     *            The 2-D array containing the x-values of the points
     * @param weights
     *            The weights. Can be set to null, then all weights are set to 1
     * @param fixed
     *            Array of flags signalling whether the corresponding parameter should be fixed or
     *            not!
     * @param lowerLimit Lower limit on a parameter
     * @param upperLimit Upper limit on a parameter
     */
    public abstract void setFunction(final LmaMultiDimFunction function, final double[] parameters,
                                     final double[] yDataPoints, final double[][] xDataPoints,
                                     final double[] weights, final boolean[] fixed,
                                     final double[] lowerLimit, final double[] upperLimit);

    /**
     * 
     * @param aNumIterations
     *            the maximum number of iterations for the Levenberg-Marquardt
     *            algorithm to go through, in case the parameter change sought
     *            cannot be reached. If exceeded, the invoke() method will
     *            terminate anyway
     */
    public abstract void setMaxIterations(final int aNumIterations);

    /**
     * @return flags whether the data point at that index has been regarded as an outlier. The shape
     *         of this array, i.e., its length is identical to the number of data points originally
     *         provided, and outlying elements are flagged.
     */
    public abstract boolean[] getOutlyingFlags();

    /**
     * 
     * @return current status of the algorithm
     */
    public abstract Status getStatus();
    
    /**
     * Adds capability for re-fitting. 
     *
     * @param aNumRefits - the number of re-fits after rejection of outlying data points. 
     *                     If equal to 0, data rejection is switched off.
     * @param aKappa -  specifies the effective value of the one standard deviation such that any residual differing by 
     *                  more than kappa*(robust standard deviation), is suspected to be an outlier. 
     */
    public abstract void enableRefits(final int aNumRefits, final double aKappa);
}
