package gaia.cu5.caltools.numeric.lma.algoimpl;

import gaia.cu1.tools.exception.GaiaException;
import gaia.cu5.caltools.numeric.lma.algo.LevenbergMarquardt;
import gaia.cu5.caltools.numeric.lma.functions.LmaMultiDimFunction;
import gaia.cu5.caltools.numeric.svd.solver.MySingularValueDecompositionSolver;

import java.util.Arrays;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.math4.legacy.linear.DefaultRealMatrixChangingVisitor;
import org.apache.commons.math4.legacy.linear.MatrixUtils;
import org.apache.commons.math4.legacy.linear.RealMatrix;
import org.apache.commons.math4.legacy.linear.SingularValueDecomposition;
import org.apache.commons.math4.legacy.stat.StatUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Levenberg-Marquardt least-squares fit with optional rejection of outlying
 * data points.
 */

public class LevenbergMarquardtImpl extends LevenbergMarquardt {

    private static final double LAMBDA_FACTOR = 10.;

    private static final double LAMBDA_ZERO = 1e-3;

    private static final Logger LOGGER = LoggerFactory.getLogger(LevenbergMarquardtImpl.class);

    /**
     * Minimum relative change in chi2.
     */
    private static final double MIN_DELTA_CHI2 = 1e-5d;

    private static final String NAME = "LevenbergMarquardt";

    private static final String VERSION = "12.2.2";

    /** Curvature matrix of chi^2, with its diagonal scaled by (1 + lambda). */
    protected RealMatrix alpha;

    /** Beta contains the weighted partial derivative contributions of chi^2
     * Chi^2 = Sum(y_i - f(x_i:a_i))^2 * w_i ; w_i = 1/sigma(y_i)^2 Partial
     * derivative of f(x_i:a): (y_i - f(x_i:a))*w_i * del (f)/del(a_k). */
    protected double[] beta;

    /** Chi^2 of the current parameters. */
    protected double chi2;

    /** Variance-covariance/disturbance matrix. */
    protected RealMatrix covariance;

    /**
     * The partial derivative function. Given a xi data point and a list of
     * parameters p the function must be able to calculate partial derivatives.
     */
    protected LmaMultiDimFunction function;

    /**
     * Value of chi2 for the parameters 'a' plus the increment of 'a' that was
     * calculated by invoking 'solveIncrements'.
     */
    protected double incrementedChi2;

    /**
     * The parameters plus the increment calculated by 'solveIncrements'.
     */
    protected double[] incrementedParameters;

    /** Flags whether a parameter is fixed or not. */
    protected boolean[] isFixedParameter;

    /** Lower limits of the parameters. */
    protected double[] paramLowerLimit;

    /** Upper limits of the parameters. */
    protected double[] paramUpperLimit;

    /** counts the iterations used to perform the minimisation. */
    protected int iterationCount;

    /** Damping factor of the iteration increments. */
    protected double lambda;

    /** The number of iterations at which to stop the minimization regardless */
    protected int maxIterations;

    /** parameters a is multivariate, for a parameter ak it is a[k-1]. */
    protected double[] parameters;

    /**
     * Partial derivatives of the model, indexed [data point][parameter].
     */
    protected double[][] partialDerivatives;

    /** standard errors of parameters (sigma_a_i). */
    protected double[] standardErrorOfParameters;

    /**
     * status of the algorithm: UNDEFINED (after new instantiation or reset),
     * READY (after 'setFunction'), INVALID (initial parameters give a NaN
     * chi2), FAILED (maximum number of iterations exceeded), SUCCEEDED
     * (fit converged).
     */
    protected Status status;

    /** Point positions in x - the independent variable. */
    protected double[][] xDataPoints;

    /**
     * Point positions in y - the dependent variable (data). The f(x) set of
     * points, i.e. the real data
     */
    protected double[] yDataPoints;

    /** All model data points... f(x). */
    protected double[][] yModelPoints;

    /** inverse of the square of the error in data points (sigma_y_i). */
    protected double[] weights;
    
    /** number of re-fits. */
    protected int numRefits = 0;
    
    /** kappa. */
    protected double kappa;
    
    /** flags whether a data point is an outlier. */
    protected boolean[] outlyingFlags;
    
    /** Indices of inlying data points. */
    private int[] inlyingDataPointsIndexes;

    /**
     * Constructor.
     */
    public LevenbergMarquardtImpl() {
        reset();
    }

    /**
     * PRIVATE METHOD DEFINITIONS *
     */

    /**
     * Alpha element: weighted sum over the data points of the products of
     * partial derivatives, with the diagonal scaled by (1 + lambda).
     */
    private double calculateAlphaElement(final int row, final int col) {
        // Adding up over the current yDataPoints makes the sum cover only the points still kept
        // after outlier removal, since weights and partialDerivatives are rebuilt or shrunk to the
        // same length.
        double result = 0.;
        for (int i = 0; i < yDataPoints.length; i++) {
            result += weights[i] * partialDerivatives[i][row] * partialDerivatives[i][col];
        }
        // Only the diagonal is damped. A larger lambda therefore pushes the step toward scaled
        // gradient descent, and lambda = 0 gives the plain curvature matrix.
        if (row == col) {
            result *= (1. + lambda);
        }
        return result;
    }

    /**
     * Beta element: weighted sum over the data points of the residuals times
     * the partial derivative.
     */
    private double calculateBetaElement(final int row) {
        double result = 0.;
        for (int i = 0; i < yDataPoints.length; i++) {
            // Row 0 of yModelPoints holds the model for the accepted parameters, so beta is always
            // the gradient at the current, not the trial, parameters.
            result += weights[i] * (yDataPoints[i] - yModelPoints[0][i]) * partialDerivatives[i][row];
        }
        return result;
    }

    private double calculateChi2(final boolean useIncrementedParameters) {
        final int yIndex;
        // Row 1 of yModelPoints holds the model for the trial (incremented) parameters and row 0
        // holds it for the accepted ones.
        if (useIncrementedParameters) {
            yIndex = 1;
        } else {
            yIndex = 0;
        }
        double result = 0.0;
        for (int i = 0; i < yDataPoints.length; i++) {
            final double dy = yDataPoints[i] - yModelPoints[yIndex][i];
            // A single NaN residual makes the whole chi2 NaN, and the early return skips the rest
            // of the sum. Callers treat NaN as a rejected step, or as invalid start values.
            if (Double.isNaN(dy)) {
                final String incrementedOrBlank;
                final String incrementedParametersOrParameters;
                if (useIncrementedParameters) {
                    incrementedOrBlank = "incremented";
                    incrementedParametersOrParameters = Arrays.toString(incrementedParameters);
                } else {
                    incrementedOrBlank = "";
                    incrementedParametersOrParameters = Arrays.toString(parameters);
                }
                if (LOGGER.isTraceEnabled()) {
                    LOGGER.trace("Chi-squared calculation produced a NaN value at point " + i + ": x = "
                            + Arrays.toString(xDataPoints[i]) + "; y = " + yDataPoints[i] + " with " + incrementedOrBlank
                            + " parameters " + incrementedParametersOrParameters + " on iteration " + iterationCount
                            + " with lambda = " + lambda);
                }
                return Double.NaN;
            }
            result += weights[i] * dy * dy;
        }
        return result;
    }

    /**
     * Calculate the covariance matrix of the parameters of the data.
     */
    private void calculateCovarianceMatrixOfStandardErrorsInParameters() {
        // The covariance comes from the undamped curvature matrix, so the damping left over from
        // the last iteration does not shrink the error estimates.
        final SingularValueDecomposition svdOfAlpha = new SingularValueDecomposition(calculateNormAlpha());
        final MySingularValueDecompositionSolver svdSolver = new MySingularValueDecompositionSolver(svdOfAlpha);
        covariance = svdSolver.getCovariance();
    }

    /**
     * calculateNormAlpha Copy of alpha calculated with lambda set to 0.
     *
     * @return the alpha matrix without the lambda scaling of its diagonal
     */
    private RealMatrix calculateNormAlpha() {
        // lambda is switched to 0 only while this matrix is filled and is then put back, so the
        // running iteration state is left as it was.
        final double oldLambda = lambda;
        lambda = 0.;
        final RealMatrix normAlpha = MatrixUtils.createRealMatrix(alpha.getRowDimension(), alpha.getColumnDimension());
        normAlpha.walkInOptimizedOrder(new DefaultRealMatrixChangingVisitor() {
            @Override
            public double visit(final int row, final int column, final double value) {
                return calculateAlphaElement(row, column);
            }
        });
        lambda = oldLambda;
        return normAlpha;
    }

     /**
     * METHOD DEFINITIONS *
     */

    @Override
    public String getAlgorithmName() {
        return NAME;
    }

    @Override
    public String getAlgorithmVersion() {
        return VERSION;
    }

    /**
     * Chi^2 divided by data.length - number_of_parameters_in_fit
     */
    @Override
    public float getChi2Goodness() {
        // The divisor is the count of kept points minus the count of all parameters, fixed ones
        // included. Equal counts divide by zero, for example 3 points and 3 parameters.
        return (float) (chi2 / (yDataPoints.length - parameters.length));
    }

    /**
     * Chi^2 square of the residuals scaled by the data error residuals.
     */
    @Override
    public double getChiSq() {
        return chi2;
    }

    /**
     * First it checks whether the covariance matrix is null. If null it
     * calculates it.
     *
     * @return the covariance matrix
     */
    @Override
    public double[][] getCovariance() {
        // The covariance is computed lazily and cached. reset clears it, but a later invoke does
        // not, so a value taken before a refit stays as it was.
        if (covariance == null) {
            calculateCovarianceMatrixOfStandardErrorsInParameters();
        }
        return covariance.getData();
    }

    /**
     * Number of iterations of the last fit.
     */
    @Override
    public int getNumIterations() {
        return iterationCount;
    }

    /**
     * Latest set of parameters.
     */
    @Override
    public double[] getParameters() {
        return parameters;
    }

    /**
     * Returns Root-Mean-Squared (RMS) error of the model fit with respect to the data.
     *
     * @return RMS.
     */
    @Override
    public double getRMS() {
        double sumOfResiduals = 0;
        for (int i = 0; i < yDataPoints.length; i++) {
            double residual = yDataPoints[i] - yModelPoints[0][i];
            sumOfResiduals += residual * residual;
        }
        // The residuals here are unweighted, unlike chi2. With no points the result is NaN, from
        // 0/0.
        return Math.sqrt(sumOfResiduals / yDataPoints.length);
    }
        
    /**
     * Returns 1.48 times the median of the absolute values of all residuals of the model fit.
     *
     * @return 1.48 times the median of the absolute residuals.
     */
    @Override
    public double getRobustRMS() { 
        double[] residuals = new double[yDataPoints.length];
        for (int i = 0; i < yDataPoints.length; i++) {
            // The residuals use the current model row 0, so this must run after a model has been
            // computed for the kept points.
            residuals[i] = Math.abs(yDataPoints[i] - yModelPoints[0][i]);
        }
        // This value of 1.48 is common practice in statistics, and is supposed to approximate the standard deviation for 
        // normal or like distributions.
        return 1.48 * StatUtils.percentile(residuals, 50);
    }

    /**
     * Gets the std errors on each of the parameters.
     *
     * @return the std errors
     */
    @Override
    public double[] getStandardErrorsOfParameters() {
        // Both the errors and the covariance are cached once computed. Each error is the square
        // root of a diagonal covariance entry.
        if (standardErrorOfParameters == null) {
            if (covariance == null) {
                calculateCovarianceMatrixOfStandardErrorsInParameters();
            }
            standardErrorOfParameters = new double[parameters.length];
            for (int i = 0; i < standardErrorOfParameters.length; i++) {
                standardErrorOfParameters[i] = Math.sqrt(covariance.getEntry(i, i));
            }
        }
        return standardErrorOfParameters;
    }

    /**
     * @return flags whether data points are suspected to be outliers. The shape
     *         of this array, i.e., its length is identical to the number of
     *         data points originally provided, and outlying elements contained
     *         within this array are flagged.
     */
    @Override
    public boolean[] getOutlyingFlags() {
        return outlyingFlags;
    }
    
    /**
     * Current status of the algorithm.
     */
    @Override
    public Status getStatus() {
        return status;
    }
    
    /**
     * Allocates the derivative and model arrays and evaluates the model with
     * the initial parameters.
     */
    private void initialiseModel() {
        // indices [i,j] "j like num_params',
        // i like num_data_points"
        partialDerivatives = new double[yDataPoints.length][parameters.length];

        // Calculate the initial model with the initial parameters
        yModelPoints = new double[2][yDataPoints.length];
        // The trace lines are printed only when trace logging is on. Row 0 is filled here because
        // the first updateModelFit skips the model evaluation while iterationCount is 0.
        final double[] model = function.getModel(xDataPoints, parameters);
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("DATA/MODEL: #iterationCount xIndex y residual");
            for (int i = 0; i < yDataPoints.length; i++) {
                LOGGER.trace("DATA/MODEL: -1 " + i + " " + yDataPoints[i] + " 0");
                LOGGER.trace("DATA/MODEL:  0 " + i + " " + model[i] + " " + (yDataPoints[i] - model[i]));
            }
        }
        for (int i = 0; i < yDataPoints.length; i++) {
            yModelPoints[0][i] = model[i];
        }
    }

    /**
     * Runs the Levenberg-Marquardt iterations until the relative change of
     * chi^2 is small enough or the maximum number of iterations is exceeded.
     * A successful step decreases lambda and accepts the incremented
     * parameters, an unsuccessful one increases lambda. If re-fits are
     * enabled, outlying data points are removed and the fit is repeated.
     */
    @Override
    public void invoke() throws GaiaException {
        
        // invoke needs setFunction to have run first, because reset and construction leave the
        // status UNDEFINED.
        if (status != Status.READY) {
            throw new GaiaException("INITIAL PARAMETERS NOT SET");
        }
        
        // There is one initial fit plus numRefits refits. The post-decrement in the loop condition
        // gives numRefits + 1 passes in all.
        int remainingRefits = numRefits;        
        do {
            
            // Every pass, refits included, starts again from the initial damping and a zero
            // iteration count. Only the parameters carry over from the last pass.
            lambda = LAMBDA_ZERO;
            iterationCount = 0;
            
            // initialiseModel could be called outside the loop only if not using any rejections (numRefits=0); otherwise, and whenever the 
            // arrays change, it must be called here.
            initialiseModel();
            checkInitalParameters();
            boolean parametersHaveChanged = true;
            do {
                // After a rejected step the parameters are unchanged, so the model, the Jacobian
                // and chi2 are kept as they were, and only alpha is rebuilt with the larger
                // lambda.
                if (parametersHaveChanged) {
                    updateModelFit();
                    chi2 = calculateChi2(false);
                }
                if (LOGGER.isTraceEnabled()) {
                    LOGGER.trace(iterationCount + ": chi2 = " + chi2 + ", " + Arrays.toString(parameters));
                }
                updateAlpha();
                updateBeta();
                solveIncrements();
                incrementedChi2 = calculateChi2(true);
                // A step is rejected when chi2 does not go down, when it is NaN, or when a
                // parameter leaves its limits. Rejection raises lambda tenfold, so later steps
                // become smaller.
                if ((incrementedChi2 >= chi2) || Double.isNaN(incrementedChi2) || incrementedParametersOutsideLimits()) {
                    lambda *= LAMBDA_FACTOR;
                    parametersHaveChanged = false;
                } else {
                    // successful step: update parameters and decrease lambda
                    lambda /= LAMBDA_FACTOR;
                    // The trial values are copied into the existing array, so a reference from
                    // getParameters sees the update.
                    System.arraycopy(incrementedParameters, 0, parameters, 0, parameters.length);
                    parametersHaveChanged = true;
                }
                ++iterationCount;
            } while (!stop());
            // Points are removed only when another pass will follow, so the last fit is done on
            // the data that is already cleaned.
            if (remainingRefits > 0) {
                removeOutlyingDataPoints();
                if (LOGGER.isTraceEnabled()) {
                    LOGGER.trace("Refitting: current total number of points rejected = " + ( outlyingFlags.length - yDataPoints.length));
                }
            }
            
        } while (remainingRefits-- > 0); // looping for refits of inliers until you run out of attempts.
        
        updateOutlyingFlags();
                
        // A run that hit the iteration limit counts as FAILED. When refits are used, only the last
        // pass is judged.
        if (iterationCount > maxIterations) {
            status = Status.FAILED;
        } else {
            status = Status.SUCCEEDED;
        }
        logFitEnded();
    }

    private boolean incrementedParametersOutsideLimits() {
        for (int i = 0; i < incrementedParameters.length; i++) {
            // Every parameter is checked, fixed ones too, against limits that default to plus or
            // minus infinity.
            if ((incrementedParameters[i] < paramLowerLimit[i]) || (incrementedParameters[i] > paramUpperLimit[i])) {
                return true;
            }
        }
        return false;
    }
    
    private void logFitEnded() {
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace(" ***** FIT ENDED ***** ");
            LOGGER.trace(" Goodness: " + getChi2Goodness());
            LOGGER.trace(" Parameter std errors: " + Arrays.toString(getStandardErrorsOfParameters()));
            LOGGER.trace(" ********************* ");
        }
    }
    
    private void checkInitalParameters() throws GaiaException {
        // This checks the model made by initialiseModel at the starting parameters. It leaves the
        // status INVALID, so a later invoke is refused until setFunction is called again.
        if (Double.isNaN(calculateChi2(false))) {
            status = Status.INVALID;
            throw new GaiaException("INITIAL PARAMETERS ARE ILLEGAL.");
        }
    }
    
    private void updateOutlyingFlags() {
       
        // The indexes left in inlyingDataPointsIndexes map the kept points back to their original
        // positions. Every other point keeps the outlier flag set in setFunction.
        if (numRefits > 0) {
            for (int inlyingDataPointIndex: inlyingDataPointsIndexes) {
                outlyingFlags[inlyingDataPointIndex] = false;
            }
        } else {
            Arrays.fill(outlyingFlags,  false);
        }
    }

    private void removeOutlyingDataPoints() { 
        // The tolerance is kappa times 1.48 times the median absolute residual. For example, kappa
        // 3 with a median of 2 rejects residuals above 8.88.
        double tolerance = kappa * getRobustRMS();
        double[] model = function.getModel(xDataPoints, parameters);
        int i = 0;
        while (i < yDataPoints.length) {
            double distance = Math.abs(yDataPoints[i] -  model[i]);
            if (distance > tolerance) {
                // data point is an outlier. Remove its info from arrays.
                yDataPoints   = ArrayUtils.remove(yDataPoints,   i);
                xDataPoints   = ArrayUtils.remove(xDataPoints,   i);
                weights       = ArrayUtils.remove(weights,       i);
                inlyingDataPointsIndexes = ArrayUtils.remove(inlyingDataPointsIndexes, i);
                model         = ArrayUtils.remove(model, i);
                // no increasing of i!
            } else {
                // data point is an inlier. Skip.
                i++;
            }
        }
    }

    @Override
    public void reset() {
        alpha = null;
        beta = null;
        // These sentinel values are overwritten by setFunction and invoke before use. kappa and
        // outlyingFlags are not cleared here.
        chi2 = Double.MIN_VALUE;
        covariance = null;
        function = null;
        incrementedChi2 = Double.MIN_VALUE;
        incrementedParameters = null;
        iterationCount = Integer.MIN_VALUE;
        lambda = Double.MIN_VALUE;
        maxIterations = 100;
        parameters = null;
        partialDerivatives = null;
        standardErrorOfParameters = null;
        status = Status.UNDEFINED;
        xDataPoints = null;
        yDataPoints = null;
        yModelPoints = null;
        weights = null;
        numRefits = 0; 
    }

    /**
     * @param aFunction
     *            The point-wise partial derivative/value calculator
     * @param aParameters
     *            The initial parameter set
     * @param aYDataPoints
     *            The dependent data parameters
     * @param aXDataPoints
     *            The 2-D array of independent parameters
     * @param aWeights
     *            The weights of the data. Can be null.
     * @param fixed
     *            Flags of fixed parameters, can be null to leave all free.
     * @param parLowerLimits lower limit for each parameter
     * @param parUpperLimits upper limit for each parameter 
     */
    @Override
    public void setFunction(final LmaMultiDimFunction aFunction, final double[] aParameters, final double[] aYDataPoints,
    final double[][] aXDataPoints, final double[] aWeights, final boolean[] fixed, final double[] parLowerLimits, final double[] parUpperLimits) {

        if (aYDataPoints.length != aXDataPoints.length) {
            throw new IllegalArgumentException(
                    "Data must contain an x-array for each y-value. Check your xDataPoints-array.");
        }
        
        function = aFunction;
        parameters = aParameters;
        // The y and x arrays are copied at the top level so the outlier removal does not change
        // the caller's arrays. The parameters array is not copied and is updated in place.
        yDataPoints = Arrays.copyOf(aYDataPoints, aYDataPoints.length);
        xDataPoints = Arrays.copyOf(aXDataPoints, aXDataPoints.length);
        // Initially all data points are considered outliers.
        outlyingFlags = new boolean[aYDataPoints.length];
        Arrays.fill(outlyingFlags,  true);
        inlyingDataPointsIndexes = new int[aYDataPoints.length];
        for (int i=0; i<aYDataPoints.length; i++) {
            inlyingDataPointsIndexes[i] = i;
        }
        incrementedParameters = new double[aParameters.length];
        // The matrices are sized by the parameter count. Fixed parameters keep their rows, so
        // their handling depends on the Jacobian that the function returns.
        alpha = MatrixUtils.createRealMatrix(aParameters.length, aParameters.length);
        beta = new double[aParameters.length];
        
        setWeights(aYDataPoints.length, aWeights);
        isFixedParameter = fixed;
        paramLowerLimit = new double[aParameters.length];
        paramUpperLimit = new double[aParameters.length];
        // When a limits array is null, that side is unbounded. A non-null array must have at least
        // as many entries as there are parameters.
        for (int i = 0; i < aParameters.length; i++) {
            if (parLowerLimits != null) {
                paramLowerLimit[i] = parLowerLimits[i];
            } else {
                paramLowerLimit[i] = Double.NEGATIVE_INFINITY;
            }
            if (parUpperLimits != null) {
                paramUpperLimit[i] = parUpperLimits[i];
            } else {
                paramUpperLimit[i] = Double.POSITIVE_INFINITY;
            }
        }
        
        status = Status.READY;
    }

    @Override
    public void setMaxIterations(final int maxIterations) {
        this.maxIterations = maxIterations;
    }

    private void setWeights(final int length, final double[] aWeights) {

        // A null, all-zero, negative, NaN or infinite weights array is replaced by all ones. A
        // weights array shorter or longer than the data is not checked here.
        boolean isDamaged = aWeights == null;
        double[] weights = aWeights;

        if (isDamaged) {
            weights = new double[length];
        } else {
            boolean allZero = true;
            boolean illegalElement = false;
            for (int i = 0; i < weights.length && !illegalElement; i++) {
                if ((weights[i] < 0.) || Double.isNaN(weights[i]) || Double.isInfinite(weights[i])) {
                    illegalElement = true;
                }
                allZero = (weights[i] == 0.) && allZero;
            }
            isDamaged = allZero || illegalElement;
        }

        if (isDamaged) {
            LOGGER.warn("Weights were not well defined. All elements set to 1.");
            // A bad caller array is filled with ones in place, since the local variable still
            // refers to it.
            Arrays.fill(weights, 1.);
        }
        this.weights = weights;
    }

    /**
     * Solves the linear system alpha * delta = beta and sets the incremented
     * parameters to the current parameters plus delta. The incremented model
     * points are updated unless the incremented parameters are outside the
     * limits.
     */
    private void solveIncrements() {
        final SingularValueDecomposition svd = new SingularValueDecomposition(alpha);
        final MySingularValueDecompositionSolver svdSolver = new MySingularValueDecompositionSolver(svd);
        // The SVD solve copes with a singular alpha, such as the zero rows left by fixed
        // parameters, where a direct inverse would fail.
        incrementedParameters = MatrixUtils.createRealVector(parameters).add(svdSolver.solve(MatrixUtils.createRealVector(beta))).toArray();
        
        // Row 1 is left stale in this case. invoke rejects the step through its own limit check
        // before it ever uses incrementedChi2.
        if (incrementedParametersOutsideLimits()) {
            // New parameters outside boundaries, return before the calculation of model points goes wrong
            return;
        }
 
        // Update the model points with the latest incremented parameters
        final double[] model = function.getModel(xDataPoints, incrementedParameters);
        for (int i = 0; i < yDataPoints.length; i++) {
            yModelPoints[1][i] = model[i];
        }
    }

    private boolean stop() {
        // Out-of-limit trial values never end the loop, including past maxIterations. Each
        // rejection raises lambda, which shrinks the next step.
        if (incrementedParametersOutsideLimits()) {
            // Do not stop the iterations if parameters are pushed outside boundaries 
            // to avoid physically meaningless results.
            return false;
        }

        // Must be continued as long as chi2 changes by at least the fraction MIN_DELTA_CHI2
        final boolean converged = incrementedChi2 == 0.;
        // A chi2 of exactly 0 means the data fits perfectly, which would otherwise make the
        // relative threshold 0 so that it could never be met.
        if (converged) {
            // No chi2 left
            return true;
        }
        final double fractionalChange = MIN_DELTA_CHI2 * chi2;
        final double chi2Change = chi2 - incrementedChi2;
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("Fractional change: " + fractionalChange);
            LOGGER.trace("Chi2 change: " + chi2Change);
        }
        // The test is relative, so convergence is reached when chi2 changes by less than 1e-5 of
        // itself. A rejected step compares against the unchanged chi2.
        return Math.abs(chi2Change) < fractionalChange 
                || iterationCount > maxIterations;
    }

    /**
     * Loops over the model points to calculate the alpha elements.
     */
    private void updateAlpha() {
        alpha.walkInOptimizedOrder(new DefaultRealMatrixChangingVisitor() {
            @Override
            public double visit(final int row, final int column, final double value) {
                return calculateAlphaElement(row, column);
            }
        });
    }

    /**
     * Loops over all parameters to calculate beta.
     */
    private void updateBeta() {
        for (int i = 0; i < parameters.length; i++) {
            beta[i] = calculateBetaElement(i);
        }
    }

    /**
     * Updates a model per set of new parameters 'a'. It first updates
     * y_model at the points x_i (after the first iteration), then the
     * partial derivatives at the points x_i.
     */
    private void updateModelFit() {
        // On iteration 0 row 0 already holds the model from initialiseModel, so the evaluation is
        // skipped. Only the Jacobian must be refreshed every time.
        if (iterationCount > 0) {
            final double[] model = function.getModel(xDataPoints, parameters);
            for (int i = 0; i < yDataPoints.length; i++) {
                yModelPoints[0][i] = model[i];
                
                if (LOGGER.isTraceEnabled()) {
                    LOGGER.trace("DATA/MODEL: " + iterationCount + " " + i + " " + model[i] + " " + (yDataPoints[i] - model[i]));
                }
            }
        }
        final double[][] jac = function.getJacobian(xDataPoints, parameters, isFixedParameter);
        for (int i = 0; i < yDataPoints.length; i++) {
            for (int j = 0; j < parameters.length; j++) {
                partialDerivatives[i][j] = jac[i][j];
            }
        }
    }

     /**
     * Enables re-fitting with data removal.
     * 
     * @param aNumRefits - the number of re-fits after rejection of outlying data points. If equal to 0, data 
     *                     rejection is switched off.
     * @param aKappa -  specifies the effective value of the one standard deviation such that any residual differing by 
     *                  more than kappa*(robust standard deviation), is suspected to be an outlier.
     */
    @Override
    public void enableRefits(final int aNumRefits, final double aKappa) {
        numRefits = aNumRefits;
        kappa = aKappa;
    }

    /**
     *
     * @return the flags of fixed parameters, null if everything is free
     */
    @Override
    public boolean[] getFixedParameters() {
        return isFixedParameter;
    }
}
