package gaia.cu5.caltools.numeric.robustls.algo;

import gaia.cu1.mdb.cu1.basictypes.dm.HouseholderSolution;
import gaia.cu1.tools.exception.GaiaInvalidDataException;
import gaia.cu5.caltools.infra.Algorithm;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for robust fits of y against x over intervals. Subclasses supply the fit itself, and
 * this class holds the shared configuration state. Setters that configure the fit are expected to
 * be called before the fit is run. Getters for results are only meaningful after a fit has been
 * performed.
 */
public abstract class RobustFit implements Algorithm {
    /** Logger instance */
    protected final Logger logger = LoggerFactory.getLogger(RobustFit.class);

    /** X Data  */
    protected List<Double> allXData;

    /** Y Data  */
    protected List<Double> allYData;

    /** Y Rmses */
    protected List<Double> allYRmses;

    /** Order */
    protected int order;

    /** Intervals */
    protected int intervals;

    /** xKnots */
    protected double[] xKnots;

    /** If all the input data should be normalised to lie 
     * between -1 and +1. */
    protected boolean normalise = false;

    /**
     * Whether extrapolation is enabled.
     */
    protected boolean extrapolateIfNeeded = false;

    /**
     * Set vector of x data values for fit.
     *
     * @param xData Vector of model variable x values for fit.
     */
    public abstract void setAllXdata(List<Double> xData);

    /**
     * Set vector of y data values for fit.
     *
     * @param yData Vector of model variable y values for fit.
     */
    public abstract void setAllYdata(List<Double> yData);

    /**
     * Set the rms widths of observations.
     *
     * @param yRmses Vector of rms widths (standard deviations) of y observations.
     */
    public abstract void setAllYrmses(List<Double> yRmses);

    /**
     * Set order of the fit.
     *
     * @param order Order of the fit.
     */
    public abstract void setOrder(int order);

    /**
     * Set the number of fit intervals.
     *
     * @param intervals Number of fit intervals.
     */
    public abstract void setIntervals(int intervals);

    /**
     * Set threshold for RmsMin fitting.
     *
     * @param maxAbsResid threshold for RmsMin fitting.
     */
    public abstract void setFitMaxAbsResid(double maxAbsResid);

    /**
     * Set maximum number of fit iterations.
     *
     * @param maxIter Maximum number of fit iterations.
     */
    public abstract void setFitMaxIter(int maxIter);

    /**
     * Set starting (reference) matrices. They can be obtained for another RobFit as householderSolutions[i] =
     * getCurrentHouseholderSolution(). The reference matrices should have the same dimensions as the interpolator to be
     * fitted now.
     *
     * @param householderSolutions Array of dimension intervals + order (householder solutions).
     */
    public abstract void setPreviousHouseholderSolutions(HouseholderSolution[] householderSolutions);

    /**
     * Set rms minimum which interrupts the robust fit of type RMIN.
     *
     * @param rmsMinimum rms minimum which interrupts the robust fit of type RMIN.
     */
    public abstract void setRmsMinimum(double rmsMinimum);

    /**
     * Set x knots defining the fit intervals.
     *
     * @param xKnots Array of x knots defining the fit intervals.
     */
    public abstract void setXKnots(double[] xKnots);

    /**
     * Enable the extrapolation of the spline interpolation.
     */
    public void enableExtrapolation() {
        // This only sets the flag. Whether evaluation outside the knot range is allowed depends on
        // how subclasses read extrapolateIfNeeded, which is false by default.
        extrapolateIfNeeded = true;
    }

    /**
     * Disable the extrapolation of the spline interpolation.
     */
    public void disableExtrapolation() {
        // Restores the default, so evaluation outside the fitted range is left to the subclass's
        // non-extrapolating behaviour.
        extrapolateIfNeeded = false;
    }

    /**
     * Returns the current householder solution.
     *
     * @return the current householder solution. It should be used as a starting point for further fitting.
     *
     */
    public abstract HouseholderSolution getCurrentHouseholderSolution();

    /**
     * Get the number of final data points taken into account for the final curve.
     *
     * @return finalNum the number of final data points taken into account for the final curve.
     */
    public abstract int getFinalNumDataPoints();

    /**
     * Get the threshold for RmsMin fitting.
     *
     * @return maxAbsResid the threshold for RmsMin fitting.
     */
    public abstract double getFitMaxAbsResid();

    /**
     * Get maximum number of fit iterations.
     *
     * @return maxIter maximum number of fit iterations.
     */
    public abstract int getFitMaxIter();

    /**
     * Returns the errors of parameters from a fit once performed.
     *
     * @return errs the errors of parameters.
     */
    public abstract double[] getFitParErrs();

    /**
     * Returns the values of parameters from a fit once performed.
     *
     * @return pars a vector of fitted parameters.
     */
    public abstract double[] getFitPars();

    /**
     * Get flags array after fit, indicating values in yData that were ignored in the fit.
     *
     * @return flags Flag array, with <i>true</i> entries for data points ignored in the fit.
     */
    public abstract boolean[] getFlags();

    /**
     * Get the number of fit intervals.
     *
     * @return intervals Number of fit intervals.
     */
    public abstract int getIntervals();

    /**
     * Get the maximum deviation, namely diff=max(ydata-yfit).
     *
     * @return diff maximum deviation.
     */
    public abstract double getMaxDev();

    /**
     * Get the number of performed fit iterations at the end of the fit.
     *
     * @return numIter number of fit iterations at the end of the fit.
     */
    public abstract int getNumberOfIterations();

    /**
     * Returns the length of the parameter array of the current fit type.
     *
     * @return the length of the parameter array for the chosen algorithm type.
     */
    public abstract int getNumPars();

    /**
     * Get order of the fit.
     *
     * @return order Order of the fit.
     */
    public abstract int getOrder();

    /**
     * Get the current estimated of the fit rms efficiency.
     *
     * @return rms current estimated of the fit rms efficiency.
     */
    public abstract double getRms();

    /**
     * Get the fit reduced chi2 statistic.
     *
     * @return Chi2Reduced Fit reduced chi2 statistic.
     * @throws GaiaInvalidDataException if the fit data are invalid.
     */
    public abstract double getReducedChi2() throws GaiaInvalidDataException;

    /**
     * Get the value of the fit at the given point.
     *
     * @param xPoint Point of evaluation of the fit.
     * @return curveValue Value of the fit at the given point.
     * @throws GaiaInvalidDataException if the fit cannot be evaluated.
     */
    public abstract double getValue(final double xPoint) throws GaiaInvalidDataException;

    /**
     * Returns the x knots defining the fit intervals.
     *
     * @return xKnots x knots defining the fit intervals.
     */
    public abstract double[] getXKnots();

    /**
     * Get the fit standard deviation.
     *
     * @return Std Fit standard deviation.
     * @throws GaiaInvalidDataException if the fit data are invalid.
     */
    public abstract double getStd() throws GaiaInvalidDataException;

    /**
     * Get the Sqrt Cov matrix for the fit.
     *
     * @return sqrtCovMat Sqrt Cov matrix of the fit.
     */
    public abstract double[][] getSqrtCov();
    
    /**
     * Get the Cov matrix of the fit.
     *
     * @return Cov matrix of the fit.
     */
    public abstract double[][] getCov();

    /**
     * Get the square Cov matrix of the fit.
     *
     * @return square Cov matrix of the fit.
     */
    public abstract double[][] getSquareCov();

    /**
     * Set if all the input data should be normalised to lie between -1 and +1 before
     * fitting. The normalisation will be done internally and then internally undone before output.
     * 
     * @param doNormalisation true if the data should be normalised.
     * @param xTransformOffset offset of the x normalisation.
     * @param xTransformFactor factor of the x normalisation.
     */
    public abstract void setNormalisation(boolean doNormalisation, double xTransformOffset, double xTransformFactor);
    
}
