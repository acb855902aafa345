/*
 * Fits a robust curve to x/y samples by repeatedly fitting, measuring residuals and rejecting
 * points whose residual exceeds a multiple of a median-absolute-deviation scale. There are three
 * modes: a plain median when order is 0 with one interval, a weighted Householder least-squares
 * polynomial when there is one interval, and a Householder spline over knots when there are
 * several intervals. Callers set data and options through the setters and then call invoke. invoke
 * normalises x, sets knots, flags non-finite inputs and merges any previous solutions, then
 * doFitting loops while points keep being rejected. The getters read the final fit, its
 * parameters, covariance and flags; reset restores every field to its default.
 */
package gaia.cu5.caltools.numeric.robustls.algoimpl;

import gaia.cu1.mdb.cu1.basictypes.dm.HouseholderSolution;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.exception.GaiaInvalidDataException;
import gaia.cu1.tools.numeric.algebra.GVectorNd;
import gaia.cu1.tools.numeric.leastsquares.HouseholderLeastSquares;
import gaia.cu1.tools.numeric.leastsquares.HouseholderMerger;
import gaia.cu1.tools.numeric.leastsquares.HouseholderMergerImpl;
import gaia.cu5.caltools.numeric.interpolation.MyHouseholderSpline;
import gaia.cu5.caltools.numeric.robustls.algo.RobustFit;
import gaia.cu5.caltools.numeric.robustls.util.RobustFitUtilities;
import gaia.cu5.caltools.util.Accumulator;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.math4.legacy.linear.MatrixUtils;
import org.apache.commons.math4.legacy.linear.RealMatrix;
import org.apache.commons.math4.legacy.stat.StatUtils;

public class RobustFitImpl extends RobustFit
{
    private static final String      NAME                  = "Robust Fit Least Squares";

    private static final String      VERSION               = "1.0";
 
    /**
     * One flag per input point. checkData or a rejection in loadData clears a flag, and only
     * setupParameters sets flags back to true.
     */
    private boolean[]                dataOk;
    /**
     * Residual of every input point, rejected or not, against the latest fit. All are zero before
     * the first fit, so the first pass keeps every flagged point.
     */
    private double[]                 resids;
    /**
     * Set from the x list size in setAllXdata, so x data must be supplied before invoke sizes the
     * arrays.
     */
    private int                      npt;
    /**
     * Only built in polynomial mode; getSqrtCov and getStd use a non-null value to choose the
     * polynomial source over the spline.
     */
    private HouseholderLeastSquares  lsq;
    private HouseholderMerger        lsqMerger;
    /**
     * Scratch design row of length order + 1, overwritten for each observation in useLSQfit.
     */
    private double[]                 coef;
    private MyHouseholderSpline      fitSpline;

    /**
     * Packs the upper triangle into jagged rows, where row i holds columns i..n-1; for n = 3 the
     * rows have lengths 3, 2 and 1.
     */
    private static double[][] squareToTriangularMatrix(double[][] squareMatrix) {
    	
    	// The non-zero entries of the triangular matrix are the entries in the upper triangle
    	// of the square matrix, i.e. the ones that have j>=i
    	
    	int matrixSize = squareMatrix.length;
    	double[][] triangularMatrix = new double[matrixSize][];
    	for (int i = 0; i < matrixSize; i++) {
    		triangularMatrix[i] = new double[matrixSize-i]; 
    		for (int j = i; j < matrixSize; j++) triangularMatrix[i][j-i] = squareMatrix[i][j];
    	}
    	
    	return triangularMatrix;
    }
    
    /**
     * Inverse of the packing above: entry [i][j] of the jagged form goes to column j + i.
     */
    private static double[][] triangularToSquareMatrix(double[][] triangularMatrix) {
    	
     	int matrixSize = triangularMatrix.length;
    	double[][] squareMatrix = new double[matrixSize][matrixSize];
    	for (int i = 0; i < matrixSize; i++) {
    		for (int j = 0; j < matrixSize-i; j++) squareMatrix[i][j+i] = triangularMatrix[i][j];
    	}
    	
    	// Cov should be symmetric, so copy the data from the upper triangle into the
    	// lower triangle.
    	
    	for (int i = 1; i < matrixSize; i++) {
    		for (int j = 0; j < i; j++) squareMatrix[i][j] = squareMatrix[j][i];
    	}
    	
    	return squareMatrix;
    }
    
    /** the number of iterations done so far */
    private int                      nIt                   = -1;
    /** the median of the data */
    private double                   median                = 0.d;
    /** min and max X values */
    private double                   xLo;
    private double                   xHi;
    /** the number of data points in the current reduced fit */
    private int                      nNew;
    /** a minimum RMS */
    private double                   rmsMinimum            = 0.d;
    /** the maximum absolute residual used in rejecting more data for the next iteration. (A "bad" residual is greater than fitMaxAbsResid * RMS. */
    private double                   fitMaxAbsResid        = 3.d;
    /** the computed RMS of the residuals. */
    private double                   rms                   = Double.MAX_VALUE / fitMaxAbsResid;
    /** this is the requested limit in the number of fitting iterations. */
    private int                      fitMaxIter = Integer.MAX_VALUE;
    /** this holds any previous normal equation solutions that need merging into the current solution. */
    private HouseholderSolution[]    previousSolutions;
    /** this holds a combined set of previous normal equation solutions. */
    private HouseholderSolution      combinedPreviousSolutions;
    /** this holds the current normal equation solutions, either computed or merged ones. */
    private HouseholderSolution      currentSolution;
 
    /**
     * Signed residual with the largest magnitude among accepted points, kept across all passes and
     * not reset between iterations.
     */
    private double maxDev = 0.d;
    
    /** raw time range used when normalising the x data */
    private double rawStartTime = Double.MAX_VALUE;
    private double rawEndTime   = Double.MIN_VALUE;
    
    /**
     * Computes RMS for robust fit
     */
    private void computeRMS() throws GaiaInvalidDataException {
        // Residuals are computed for all points so that rejected points can be compared in later
        // passes, but only points still flagged feed the scale estimate.
        Accumulator absDev = new Accumulator();

        for (int i = 0; i < npt; i++) {
            double x = allXData.get(i);
            if (intervals > 1) {
                if ((x >= xLo) && (x <= xHi)) {
                    resids[i] = allYData.get(i) - extractValue(x);
                }
                else {
                    // Points outside the range of the last accepted sample (useSplineFit narrows
                    // xLo and xHi) are compared with the fit's value at the nearer end rather than
                    // with an extrapolated value.
                    if (x <= xLo) {
                        resids[i] = allYData.get(i) - extractValue(xLo);
                    }
                    if (x >= xHi) {
                        resids[i] = allYData.get(i) - extractValue(xHi);
                    }
                }
            }
            else {
                resids[i] = allYData.get(i) - getPolyValue(x);
            }
            
            if (dataOk[i]) {
                double absResid = Math.abs(resids[i]);
                absDev.add(absResid);
            }
        }
            
        // Set to 1.48 * the median absolute deviation
        rms = 1.48 * StatUtils.percentile(ArrayUtils.toPrimitive(absDev.toArray(new Double[absDev.size()])), 50.);
    }

    /**
     * Loop over returned values until convergence or too many iterations
     */
    private void doFitting() throws GaiaException {
        // Each pass keeps the points whose residuals from the previous pass are within the
        // threshold, refits with them and recomputes residuals and rms for the next pass.
        int nOld;
        do {
            nIt++;
            if (logger.isTraceEnabled()) {
                logger.trace("... starting iteration " + nIt);
            }

            nOld = nNew;
            // nNew is recounted by loadData, and nOld keeps the previous count for the convergence
            // test.
            nNew = 0;
            Accumulator yDataSet = new Accumulator();
            Accumulator xDataSet = new Accumulator();
            loadData(yDataSet, xDataSet);

            // Empty when every point has been flagged bad, either initially as non-finite or by
            // rejection.
            if (xDataSet.isEmpty() || yDataSet.isEmpty()) {
                throw new GaiaException("Dataset is empty at iteration " + nIt + " : " + "xDataSet.size() = " + xDataSet.size() + " " + "yDataSet.size() = "
                        + yDataSet.size() + " " + "allXData = " + allXData + " " + "allYData = " + allYData + " " + "allYRmses = " + allYRmses + " " + "rms = "
                        + rms + " " + "fitMaxAbsResid = " + fitMaxAbsResid + " " + "median = " + median + " " + "resids = "
                        + Arrays.toString(resids) + " " + "rmsMinimum = " + rmsMinimum);
            }
            
            if (logger.isTraceEnabled()) {
              logger.trace("New number of points in fit: " + nNew);
            }
            
            fitAndComputeResids(yDataSet, xDataSet);

            if (logger.isTraceEnabled()) {
                logger.trace("Iteration " + nIt + ": " + nNew + " remaining; RMS=" + rms);
                if (lsqMerger != null) {
                    logger.trace("LSQ params: " + Arrays.toString(lsqMerger.getParameters()));
                    logger.trace("LSQ param errors: " + Arrays.toString(lsqMerger.getParameterErrors()));
                }
                GVectorNd gResids = new GVectorNd(resids).clone();
                logger.trace("     - largest absolute residual: " + gResids.abs().maxValue());
                logger.trace("     - smallest                 : " + gResids.abs().minValue());
            }

        } while ((nNew > 1) && ((nNew < nOld) || (nIt == 0)) && (nIt < fitMaxIter));
    }

    /**
     * get the value of the fit at a particular time
     */
    private double extractValue(double x) throws GaiaInvalidDataException {
        // Evaluates at an already normalised x with no clamping, unlike computeRMS.
        double result = 0.d;
        if (order == 0 && intervals == 1) {
            result = median;
        }
        else if (intervals == 1) {
            result = getPolyValue(x);
        }
        else {
            result = fitSpline.getValue(x);
        }
        return result;
    }

    /**
     * Fit the spline or polynomial to the x, y input data and compute the residuals.
     */
    private void fitAndComputeResids(Accumulator yDataSet, Accumulator xDataSet) throws GaiaException {

        GVectorNd xVector = new GVectorNd(xDataSet);
        GVectorNd yVector = new GVectorNd(yDataSet);

        if (order == 0 && intervals == 1) {
            // Median mode: the single parameter is the median of the accepted y values.
            median = StatUtils.percentile(yVector.toArray(), 50.d);
            double[] absResids = new double[resids.length];
            for (int i = 0; i < npt; i++) {
                // Residuals for every point, rejected ones included, so they can be compared
                // against the new median.
                resids[i] = allYData.get(i) - median;
                absResids[i] = Math.abs(resids[i]);
            }

            // set to 1.48 * the median absolute deviation
            rms = 1.48 * StatUtils.percentile(absResids, 50.);
        }
        else {
            if (intervals > 1) {
                useSplineFit(xDataSet, xVector, yVector);
            }
            else {
                useLSQfit();
            }
            // Both fitting paths must have set up fitSpline or lsqMerger first, because computeRMS
            // evaluates through them.
            computeRMS();
        }
    }

    public String getAlgorithmName() {
        return NAME;
    }

    public String getAlgorithmVersion() {
        return VERSION;
    }

    /**
     * @return the covariance matrix of fitted parameters
     * 
     * Cov[i][j] is non-zero if j>=i
     * 
     */
    public double[][] getCov() {
        
    	double[][] squareMtx = getSquareCov();
    	
    	return squareToTriangularMatrix(squareMtx);
    }

    public HouseholderSolution getCurrentHouseholderSolution() {
        return currentSolution;
    }

    @Override
    public int getFinalNumDataPoints() {
        // Count of points accepted by the last pass of loadData.
        return nNew;
    }

    public double getFitMaxAbsResid() {
        return fitMaxAbsResid;
    }

    public int getFitMaxIter() {
        return fitMaxIter;
    }

    public double[] getFitParErrs() {
        int n = getNumPars();
        double[] epars = new double[n];

        if (order == 0 && intervals == 1) {
            // Standard error of the median scale; for example, rms 0.3 with nNew 9 gives 0.1.
            epars[0] = rms / Math.sqrt(nNew);
        }
        else if (intervals == 1) {
            double[] tmp = new double[n];
            // Only the errors are wanted; the parameters land in tmp and are discarded.
            getSolution(tmp, epars);
        }
        else {
            // Row 1 of the spline coefficients holds the errors.
            epars = getSplineParErrs();
        }

        return epars;
    }

    public double[] getFitPars() {
        int n = getNumPars();
        double[] pars = new double[n];

        if (order == 0 && intervals == 1) {
            pars[0] = median;
        }
        else if (intervals == 1) {
            double[] tmp = new double[n];
            getSolution(pars, tmp);
        }
        else {
            pars = getSplinePars();
        }

        return pars;
    }

    public boolean[] getFlags() {
        return dataOk;
    }

    public int getIntervals() {
        return intervals;
    }

    public double getMaxDev() {
        return maxDev;
    }

    public int getNumberOfIterations() {
        return nIt;
    }

    public int getNumPars() {
        // Polynomial mode has order + 1 coefficients and median mode has 1; spline mode has order
        // + intervals.
        return order + intervals;
    }

    public int getOrder() {
        return order;
    }

    /**
     * Coefficients are stored highest power first, so coeffs[order] is the constant term. For
     * order 2 the value is c[2] + c[1]x + c[0]x². getFitPars is re-read on each call.
     */
    private double getPolyValue(double x) {
        double xn = 1.d;
        double value = 0.d;
        double[] coeffs = getFitPars();

        for (int j = 0; j <= order; j++) {
            value += xn * coeffs[order - j];
            xn *= x;
        }
        return value;
    }

    /**
     * Get Reduced Chi2 of solution if errors are supplied.
     * @return the reduced chi2 for the solution
     */
    public double getReducedChi2() throws GaiaInvalidDataException {
        // Accumulated in float; each double term is narrowed by the compound assignment.
        float gof = 0.f;
        int dog = 0;

        for (int i = 0; i < allYData.size(); i++) {
            if (dataOk[i]) {
                dog++;
                double diff = allYData.get(i) - extractValue(allXData.get(i));
                // Needs y rmses to have been supplied, and is weighted by each point's own error.
                gof += diff * diff / (allYRmses.get(i) * allYRmses.get(i));
            }
        }

        // Degrees of freedom are the flagged points minus the parameters; for example, 10 points
        // and 3 parameters divide by 7. When none remain, 0 is returned.
        dog -= getFitPars().length;
        if (dog > 0) {
            gof /= (float) dog;
        }
        else {
            gof = 0.f;
        }
        return gof;
    }

    public double getRms() {
        return rms;
    }

    /**
     * Retrieve solution for a least-squares solution. This is only to be called when intervals == 1, that is when no spline fitting is called for.
     * 
     * @param pars vector of fitted parameters from the solution
     * @param errs estimated errors of fitted parameters
     */
    private void getSolution(double[] pars, double[] errs) {
        // Read from the merger, so the parameters include any merged previous solutions.
        double[] params = lsqMerger.getParameters();
        double[] parErrors = lsqMerger.getParameterErrors();
        int nPar = params.length;
        System.arraycopy(params, 0, pars, 0, nPar);
        System.arraycopy(parErrors, 0, errs, 0, nPar);
    }

    private double[] getSplineParErrs() {
        return getSplineParsOrErrs(1);
    }

    private double[] getSplinePars() {
        return getSplineParsOrErrs(0);
    }

    private double[] getSplineParsOrErrs(int i) {
        // Row 0 holds the values and row 1 the errors, as getSplinePars and getSplineParErrs use
        // them.
        return fitSpline.getCoefficients()[i];
    }

    @Override
    public double[][] getSqrtCov() {
        if (intervals < 1) {
            return null;
        }

        if (order == 0 && intervals == 1) {
            // The same 1×1 error as getFitParErrs gives for the median.
            return new double[][] { { rms / Math.sqrt(nNew) } };
        }

        if (lsq != null) {
            // Array clone copies only the outer array; its rows are still those held by the
            // solver.
            return lsq.getSqrtCov().clone();
        }

        return fitSpline.getSqrtCovar().clone();
    }

    /**
     * Standard deviation of the fit, taken from the least-squares solution for polynomials
     * and from the spline code otherwise.
     * 
     * @return the standard deviation
     */
    public double getStd() throws GaiaInvalidDataException {
        if (intervals < 1) {
            return Double.NaN;
        }

        if (order == 0 && intervals == 1) {
            // In median mode the std is the square root of the reduced chi2 computed from the
            // supplied y rmses.
            return Math.sqrt(getReducedChi2());
        }

        if (lsq != null) {
            return lsq.getStd();
        }

        // spline here
        return fitSpline.getStd();
    }

    public double getValue(double x) throws GaiaInvalidDataException {
        double normTime = x;
        // Callers pass raw x; it is mapped with the same raw time range that normaliseData applied
        // to the input.
        if (normalise) normTime = RobustFitUtilities.norm(x, rawStartTime, rawEndTime);
        return extractValue(normTime);
    }

    public double[] getXKnots() {
        return xKnots;
    }

    public void invoke() throws GaiaException {
        // Knots are placed from xLo and xHi, which normaliseData sets, so that call must come
        // first.
        normaliseData(); // Do normalisation before we find knots etc.
        if (xKnots == null) {
            setUpXknots();
        }
        setupParameters();
        checkData();
        // Previous solutions are merged once up front; each fit then merges this combined solution
        // with its own.
        if (previousSolutions != null) {
            lsqMerger = new HouseholderMergerImpl(npt, getNumPars());
            lsqMerger.addSolutions(previousSolutions);
            lsqMerger.solve();
            combinedPreviousSolutions = lsqMerger.exportSolution();
        }
        // Seeds nOld for the first pass of doFitting.
        nNew = npt;
        doFitting();
    }

    private void checkData() {
        int badCount = 0;
        // Each point is counted at most once, because a flag already cleared by an earlier test
        // skips the increment.
        for (int i = 0; i < allXData.size(); i++) {
            if (Double.isInfinite(allXData.get(i)) || Double.isInfinite(allYData.get(i))) {
                if (dataOk[i]) {
                    dataOk[i] = false;
                    badCount++;
                }
            }
            if (Double.isNaN(allXData.get(i)) || Double.isNaN(allYData.get(i))) {
                if (dataOk[i]) {
                    dataOk[i] = false;
                    badCount++;
                }
            }
            // Rmses are checked only when supplied.
            if (allYRmses != null && (Double.isInfinite(allYRmses.get(i)) || Double.isNaN(allYRmses.get(i)))) {
                if (dataOk[i]) {
                    dataOk[i] = false;
                    badCount++;
                }
            }
        }
        if (badCount > 0) {
            logger.warn(" initially rejected " + badCount + " out of " + allXData.size() + " infinite or NaN inputs.");
        }
    }

    private void loadData(Accumulator yDataSet, Accumulator xDataSet) {
        // the RMS to use for filtering. Limited below by min RMS
        double rmsTol = Math.max(rmsMinimum, rms);

        for (int i = 0; i < npt; i++) {
            if (dataOk[i]) {
                // Threshold check; with the default factor 3 and rmsTol 0.5, residuals up to 1.5
                // are kept.
                if (Math.abs(resids[i]) <= fitMaxAbsResid * rmsTol) {
                    yDataSet.add(allYData.get(i));
                    xDataSet.add(allXData.get(i));
                    nNew++;
                    // Stores the signed residual, compared by magnitude.
                    if (Math.abs(resids[i]) > Math.abs(maxDev)) maxDev = resids[i];
                }
                else {
                    // Rejection is permanent for this invoke, because later passes skip unflagged
                    // points and never restore them.
                    dataOk[i] = false;
                }
            }
        }
    }

    private void normaliseData() {
        if (normalise) {
            // Replaces the caller's x list with normalised values, so later reads of allXData see
            // normalised x.
            allXData = RobustFitUtilities.norm(allXData, rawStartTime, rawEndTime);
        }
        xLo = Collections.min(allXData);
        xHi = Collections.max(allXData);
    }

    /**
     * Restores every field to its declared default, including the inherited inputs, so the
     * instance can be reused for a new fit.
     */
    public void reset() {
        allXData = null;
        allYData = null;
        allYRmses = null;
        order = 0;
        intervals = 0;
        xKnots = null;
        normalise = false;
        dataOk = null;
        resids = null;
        npt = 0;
        lsq = null;
        lsqMerger = null;
        coef = null;
        fitSpline = null;
        nIt = -1;
        median = 0.;
        xLo = 0.d;
        xHi = 0.d;
        nNew = 0;
        rmsMinimum = 0.d;
        fitMaxAbsResid = 3.d;
        rms = Double.MAX_VALUE / fitMaxAbsResid;
        fitMaxIter = Integer.MAX_VALUE;
        previousSolutions = null;
        combinedPreviousSolutions = null;
        currentSolution = null;
        maxDev = 0.d;
        rawStartTime = Double.MAX_VALUE;
        rawEndTime = Double.MIN_VALUE;
        extrapolateIfNeeded = false;
    }

    public void setAllXdata(List<Double> xData) {
        this.allXData = xData;
        // npt comes from the x list alone, so y (and rmses if used) must have at least as many
        // entries.
        npt = allXData.size();
    }

    public void setAllYdata(List<Double> yData) {
        this.allYData = yData;
    }

    public void setAllYrmses(List<Double> yRmses) {
        this.allYRmses = yRmses;
    }

    public void setFitMaxAbsResid(double fitMaxAbsResid) {
        this.fitMaxAbsResid = fitMaxAbsResid;
    }

    public void setFitMaxIter(int fitMaxIter) {
        this.fitMaxIter = fitMaxIter;
    }

    public void setIntervals(int intervals) {
        this.intervals = intervals;
    }

    public void setNormalisation(boolean norm, double startTime, double endTime) {
        normalise = norm;
        rawStartTime = startTime;
        rawEndTime = endTime;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public void setPreviousHouseholderSolutions(HouseholderSolution[] newPreviousSolutions) {
        previousSolutions = newPreviousSolutions;
    }

    public void setRmsMinimum(double rmsMinimum) {
        this.rmsMinimum = rmsMinimum;
    }

    /**
     * Set up parameters requiring the data; all points start out flagged as good.
     */
    private void setupParameters() {
        dataOk = new boolean[npt];
        resids = new double[npt];
        // Length order + 1 matches the polynomial design row built in useLSQfit.
        coef = new double[order + 1];
        for (int i = 0; i < npt; i++) {
            dataOk[i] = true;
        }
    }

    private void setUpXknots() {
        if (intervals > 1) {
            xKnots = new double[intervals - 1];
            // Knots split the range evenly; for xLo 0, xHi 10 and 4 intervals, delta is 2.5 and
            // the knots are 2.5, 5 and 7.5.
            double delta = (xHi - xLo) / intervals;
            for (int i = 0; i < intervals - 1; i++) {
                xKnots[i] = xLo + delta * (i + 1);
            }
        }
    }
    
    public void setXKnots(double[] suppliedKnots) {
        // Stored as a copy, so later changes to the caller's array do not move the knots.
        xKnots = new double[suppliedKnots.length];
        System.arraycopy(suppliedKnots, 0, xKnots, 0, suppliedKnots.length);
    }

    private void useLSQfit() {
        // Rebuilt on each pass from only the currently flagged points.
        lsq = new HouseholderLeastSquares(npt, order + 1);
        for (int i = 0; i < npt; i++) {
            if (dataOk[i])
            {
                double y = allYData.get(i);
                double yerr = allYRmses.get(i);

                double x = allXData.get(i);
                double xn = 1.d;
                for (int j = 0; j <= order; j++) {
                    // Design row in powers of x, highest first, matching the order getPolyValue
                    // reads.
                    coef[order - j] = xn;
                    xn *= x;
                }
                // Weighted by the point's y rms, so allYRmses must be set in this mode.
                lsq.inputObs(coef, y, yerr);
            }
        }

        lsq.solve();
        currentSolution = lsq.exportSolution();
        // The merger starts from this pass's solution and, when present, folds in the combined
        // previous one before solving.
        lsqMerger = new HouseholderMergerImpl(npt, currentSolution);
        if (combinedPreviousSolutions != null) {
            lsqMerger.addSolutions(new HouseholderSolution[] { combinedPreviousSolutions });
        }

        lsqMerger.solve();
    }

    private void useSplineFit(Accumulator xDataSet, GVectorNd xVector, GVectorNd yVector) {
        // Sized by nNew, the number of points that loadData accepted on this pass.
        fitSpline = new MyHouseholderSpline(nNew, xKnots, order);
        fitSpline.setSample(xVector, yVector);
        if (extrapolateIfNeeded) fitSpline.enableExtrapolation();
        // Narrowing xLo and xHi to the accepted sample sets the range that computeRMS clamps to.
        xHi = xDataSet.getMax();
        xLo = xDataSet.getMin();
        // combinedPreviousSolutions is null when no previous solutions were supplied.
        currentSolution = fitSpline.addSolution(combinedPreviousSolutions);
    }

	@Override
	public double[][] getSquareCov() {
	        
		// The square root comes packed as jagged upper-triangular rows.
		double[][] sqrtCovTriangularForm = getSqrtCov();
	    if (null == sqrtCovTriangularForm) return null;
	    double[][] sqrtCovSquareForm = triangularToSquareMatrix(sqrtCovTriangularForm);
	    
	    // Now compute the covariance matrix from the triangular form of the sqrtCov matrix
	        
	    // Undo the mirroring to get the upper-triangular square root T; the covariance is T * T^T.
	    for (int i = 1; i < sqrtCovSquareForm.length; i++) Arrays.fill(sqrtCovSquareForm[i], 0, i, 0.d);
	    RealMatrix rmSqrtCov = MatrixUtils.createRealMatrix(sqrtCovSquareForm);
	    RealMatrix rmCov = rmSqrtCov.multiply(rmSqrtCov.transpose());
	    double[][] covMatrixSquareForm = rmCov.getData();
	    
	    return covMatrixSquareForm;
	}
}
