package gaia.cu5.caltools.ipd.algoimpl;

import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.util.props.PropertyLoader;
import gaia.cu5.caltools.ipd.algo.IPD;
import gaia.cu5.caltools.ipd.dm.IpdInfo;
import gaia.cu5.caltools.ipd.dm.IpdStatus;
import gaia.cu5.caltools.ipd.util.IpdUtils;
import gaia.cu5.caltools.numeric.ml.MLFitter;
import gaia.cu5.caltools.numeric.ml.MLFitterImpl;
import gaia.cu5.caltools.util.ArrayUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.math4.legacy.linear.NonPositiveDefiniteMatrixException;

/**
 * Class that provides functionality of an IPD algorithm that computes a raw image parameter set.
 */
public class IPDImpl extends IPD {

    private static final String VERSION = "1.0.0";
    private static final String NAME    = "Image Parameter Determination";
    
    /**
     * One column per table entry: name, old value, new value, error, change, criterion, converged
     * flag.
     */
    private final String paramIterFormat = "%25s%20f%20f%20f%20f%20f%20b";
    
    /** ML-fitter implementation */
    protected MLFitter mlFitter = new MLFitterImpl();
    
    /**
     * Floor applied to the fitted flux by constrainParams. A final flux exactly equal to it is
     * reported as NEGATIVE_FLUX.
     */
    private static final double MINSRCELECTRONS = 50.0;

    // Settings for divergence/damping
    private static final double  DIVERGENT_PERC_THRES = PropertyLoader.getPropertyAsDouble("gaia.cu5.caltools.ipd.algoimpl.IPDImpl.divergentPercThres");
    private static final int     DIVERGENT_ITER_THRES = PropertyLoader.getPropertyAsInt("gaia.cu5.caltools.ipd.algoimpl.IPDImpl.divergentIterThres");
    private static final boolean USE_DAMPING          = PropertyLoader.getPropertyAsBoolean("gaia.cu5.caltools.ipd.algoimpl.IPDImpl.useDamping");
    private static final double  DAMPING_ERROR_FACTOR = PropertyLoader.getPropertyAsDouble("gaia.cu5.caltools.ipd.algoimpl.IPDImpl.dampingErrorFactor");
    /**
     * Indexed by iteration number, so exactly one entry must be added per loop pass, before it is
     * read.
     */
    private final List<double[]> deltasByIter = new ArrayList<double[]>();
    private final List<Double>   chiSqByIter  = new ArrayList<Double>();
    /**
     * Halved each time every parameter is found trapped, and never restored until reset.
     */
    private double               dampingFactor = 1.0;
    private int                  divergentIterCount = 0;
    
    /**
     * The input array of ipdMasks before it is modified to mask NaN's from the model
     */
    private boolean[] origInputMask;
    
    /**
     * @see gaia.cu5.caltools.ipd.algo.IPD#getAlgorithmName()
     */
    public String getAlgorithmName() {
        return NAME;
    }

    /**
     * @see gaia.cu5.caltools.ipd.algo.IPD#getAlgorithmVersion()
     */
    public String getAlgorithmVersion() {
        return VERSION;
    }

    /**
     * @see gaia.cu5.caltools.ipd.algo.IPD#invoke()
     * @throws GaiaException
     */
    public void invoke() throws GaiaException {
        // establish number of fit parameters
        // todo: improve via list of constants
        if (is1D && fitLocalBackground) {
            // nParam must agree with the parameter layout expected by the window modeller and held
            // in oldParamEstimates.
            nParam = 3;
        }
        if (is1D && !fitLocalBackground) {
            nParam = 2;
        }
        if (!is1D && fitLocalBackground) {
            nParam = 4;
        }
        if (!is1D && !fitLocalBackground) {
            nParam = 3;
        }

        // preset includeCalibrationErrors from the properties
        boolean includeCalibrationErrors = PropertyLoader.getPropertyAsBoolean("gaia.cu5.caltools.ipd.algoimpl.IPDImpl.includeCalibrationErrors");
        setIncludeCalibrationErrors(includeCalibrationErrors);
        
        if (swsInfo.getCcdStrip().isSm() && swsInfo.getAlSampleSize() == 4) {
            // separate setting for the SM strip with an AL sample size of 4 (WC1)
            boolean includeCalibrationErrorsSmWc1 = PropertyLoader.getPropertyAsBoolean("gaia.cu5.caltools.ipd.algoimpl.IPDImpl.includeCalibrationErrorsSmWc1");
            // When the SM-strip condition holds, this overrides the general setting read just
            // above.
            setIncludeCalibrationErrors(includeCalibrationErrorsSmWc1);
        } 
        // add an IpdInfo instance for holding iteration-by-iteration details
        if (recordIpdInfo) {
            ipdInfo = new IpdInfo();
        }
        
        // execute all field validation checks
        if (!validateFixedFields()) {
            // fixed field which are wrong not worth to check others
            return;
        }

        // initialise arrays
        createArrays();

        // set subWindow for invocation of modeller
        if ((subWindowALOffset != Integer.MIN_VALUE) && (subWindowALLength != Integer.MIN_VALUE)) {
            subWindowUsed = true;
            winModeller.setSubWindow(subWindowALOffset, subWindowALLength);
        }

        // show initial parameter estimates
        if(logger.isTraceEnabled())
            logger.trace("Initial Param estimates: " + Arrays.toString(oldParamEstimates));

        // initialise mlFitter parameters
        mlFitter.reset();
        mlFitter.setRon(readOutNoise);
        mlFitter.setSolver(MLFitter.Solver.CHOL);
        
        // begin iterations
        while (!finished()) {
            
            // Damping and the divergence check both run before old is overwritten by new. Damping
            // needs this iteration's change (new - old).
            if(USE_DAMPING) {
                processDamping();
            }
            
            if(checkDivergence()) {
                ipdStatus = IpdStatus.DIVERGENT;
                return;
            }
            
            // copy newParamEstimates from previous iteration to oldParamEstimates
            System.arraycopy(newParamEstimates, 0, oldParamEstimates, 0, nParam);
            
            // execute remaining validation checks on parameters
            if (!validateImageParameters()) {
               return;
            }
            
            // update the model and the masking array (a mask bit may be set as a function of parameter estimates)
            updateModel();
            // The mask is rebuilt after every model update, since NaNs in the model depend on the
            // current parameters.
            updateIPDMask();
            
            // Checked again because NaN masking can push the unmasked count down to nParam or
            // below.
            if(!sufficientDoF()) {
               return;
            }
            
            // fit parameters using Maximum Likelihood Fitter
            mlFitter.setData(IpdUtils.prepareUnmaskedArray(dataValues, ipdMask));
            mlFitter.setModelFirstDerivs(IpdUtils.prepareUnmaskedArray(modelFirstDerivatives, ipdMask));
            mlFitter.setModelValues(IpdUtils.prepareUnmaskedArray(modelValues, ipdMask));
            // A clone is passed so the fitter cannot change oldParamEstimates, which finished()
            // compares against.
            mlFitter.setParamEstimates((double[])oldParamEstimates.clone());
            
            try {
                mlFitter.invoke();
            } catch (NonPositiveDefiniteMatrixException e) {
                ipdStatus = IpdStatus.NOT_POSITIVE_DEFINITE;
                // break, not return, so the final validation and the flux-at-floor check below
                // still run.
                break;
            }
            System.arraycopy(mlFitter.getUpdatedParams(),    0, newParamEstimates, 0, nParam);
            System.arraycopy(mlFitter.getUpdatedParamErrs(), 0, newParamErrors,    0, nParam);
            ipdChi2Proxy = mlFitter.getChi2Proxy();
            ipdDeviance  = mlFitter.getDeviance();
            ipdDoF       = mlFitter.getDof();            
            ipdCovariance  = mlFitter.getCovariance();

            // record iteration results.
            if (recordIpdInfo) {
                ipdInfo.addIteration(mlFitter.getUpdatedParams(), mlFitter.getUpdatedParamErrs(),
                        ipdChi2Proxy);
            }

            // keep flux above its minimum and local background non-negative
            constrainParams();
            iterationCounter++;
        } // end while
        
        // copy the newParamEstimates back to the oldParamEstimates so the validation checks are done on the final results
        System.arraycopy(newParamEstimates, 0, oldParamEstimates, 0, nParam);
        // The return value is ignored; only the status it may set matters here.
        validateImageParameters();
        
        // if no validation errors have been set, look for a flux stuck at its minimum value
        double srcCounts = is1D ? newParamEstimates[1] : newParamEstimates[2];
        // An exact match is intended: constrainParams sets the flux to exactly MINSRCELECTRONS
        // when the fit went below it.
        if (IpdStatus.SUCCESS == ipdStatus && MINSRCELECTRONS == srcCounts) {
            ipdStatus = IpdStatus.NEGATIVE_FLUX;
        }
        
        if (logger.isTraceEnabled()) {
            logger.trace("~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~");
            logger.trace("Final IPD status: "+ipdStatus);
            logger.trace("Final fitted parameters: "+Arrays.toString(newParamEstimates));
            logger.trace("Final chiSq: "+ipdChi2Proxy+" DoF: "+ipdDoF+" GoF: "+(ipdChi2Proxy/ipdDoF));
            logger.trace("###############################################");
        }
    }
    
    /**
     * Counts iterations whose chi-squared proxy rose more than DIVERGENT_PERC_THRES percent over
     * the previous one. Divergence is reported once that count reaches DIVERGENT_ITER_THRES. The
     * count is cumulative, not consecutive.
     */
    private boolean checkDivergence() {

        // catch divergence scenario
        this.chiSqByIter.add(ipdChi2Proxy);

        // Entry 0 is the NaN proxy from before any fit, so comparisons start from iterations 1 and
        // 2.
        if(iterationCounter > 1) {

            double prevDev = chiSqByIter.get(iterationCounter-1).doubleValue();
            double currDev = chiSqByIter.get(iterationCounter).doubleValue();
            // For example, 100 then 110 gives +10%. A previous value of zero makes this infinite
            // or NaN.
            double deltaDevPerc = 100.0 * (currDev - prevDev) / prevDev;
            boolean devIncreased = deltaDevPerc > DIVERGENT_PERC_THRES;
            
            logger.trace("\tDeviance increased = " + devIncreased + " prev = " + prevDev + " curr = " + currDev + " deltaDevPerc = " + deltaDevPerc);
            
            if(devIncreased) {
                divergentIterCount++;
            }
         
        }
        
        // Equality, not >=, but the count rises by at most one per call, so the threshold is not
        // skipped.
        return divergentIterCount == DIVERGENT_ITER_THRES;
    }
    
    private void processDamping() {

        // On the first pass new and old are equal, so the delta is all zeros.
        double[] deltas = ArrayUtil.subArrays(newParamEstimates, oldParamEstimates);
        deltasByIter.add(deltas);
        
        // Check for trapping scenario, only look after 2nd iteration
        if(iterationCounter > 1)
        {
            boolean allParamTrapped = true;
            
            double[] prevDeltas = deltasByIter.get(iterationCounter-1);
            for(int i =0; i< prevDeltas.length; i++) {
                
                // Is sum of param estimates delta from 2 prev iterations small enough to warrant damping?
                double deltaParTwoIter = Math.abs(prevDeltas[i] + deltas[i]);
                
                boolean paramTrapped = deltaParTwoIter < DAMPING_ERROR_FACTOR * newParamErrors[i] ||
                                   deltaParTwoIter < absoluteTolerances[i];
                
                if(!paramTrapped)
                    allParamTrapped = false;
            }
            
            if(allParamTrapped) {
                // For example, three trapped iterations give factors 0.5, 0.25, 0.125.
                dampingFactor *= 0.5;
                logger.trace("Setting damping factor = "+dampingFactor+" for iter = "+iterationCounter+" allParamTrapped = "+allParamTrapped);
                
                mlFitter.setDampingFactor(dampingFactor);
            }
        }
    }
    
    /**
     * Prepare the ipdMask for the next step in the process.
     * 
     * This method is called after each model update. 
     * The current mask is reset and NaN values in the model values and derivatives are masked.
     */
    private void updateIPDMask() {
        
        int numSamples = modelValues.length;
        
        for(int sampleIdx=0; sampleIdx < numSamples; sampleIdx++) {
            
            // reset to original mask
            ipdMask[sampleIdx] = origInputMask[sampleIdx];
            
            if(Double.isNaN(modelValues[sampleIdx])) {
                ipdMask[sampleIdx] = true;
            }
            
            for(int paramIdx=0; paramIdx < nParam; paramIdx++) {
                if(Double.isNaN(modelFirstDerivatives[paramIdx][sampleIdx])) {
                    ipdMask[sampleIdx] = true;
                }
            }
        }
    }


    /**
     * Validate parameters. Set status variables appropriately.
     *
     */
    private boolean validateImageParameters() {

        boolean valid = true;

        // limit |AL displ.| to (win size)/2 in AL.
        int alPixels = alBinning * alSize;
        // For example, alSize 6 with binning 2 gives a 12-pixel window and an allowed open range
        // of (-6, 6).
        double minAlThres = -(alPixels/2.0);
        double maxAlThres = alPixels/2.0;
        if(subWindowUsed) {
            // restrict the AL range to the sub-window; its offset and length are scaled by the AL binning
            minAlThres += subWindowALOffset * alBinning;
            // For example, offset 1 and length 3 with binning 2 give (-4, 2) in a 12-pixel window.
            maxAlThres = minAlThres + subWindowALLength * alBinning;
        }
        if ((oldParamEstimates[0] <= minAlThres) || (oldParamEstimates[0] >= maxAlThres)) {
            ipdStatus = IpdStatus.INVALID_AL_POS;
            logger.trace("Invalid AL location [" + oldParamEstimates[0] + "] for window of AL size [" + alPixels +"] pixels.");
            valid = false;
        }

        // limit |AC displ.| to (win size)/2, flux to > 0.
        if (is1D) {
            if (oldParamEstimates[1] <= 0.0) {
                ipdStatus = IpdStatus.NEGATIVE_FLUX;
                logger.trace("Invalid source flux [" + oldParamEstimates[1] + "] electrons.");
                valid = false;
               
            }
        } else {
            int acPixels = acSize * acBinning;
            if (Math.abs(oldParamEstimates[1]) >= acPixels/2.0) {
                ipdStatus = IpdStatus.INVALID_AC_POS;
                logger.trace("Invalid AC location [" + oldParamEstimates[1] + "] for window of AC size [" + acPixels +"] pixels.");
                valid = false;
               
            }
            if (oldParamEstimates[2] <= 0.0) {
                ipdStatus = IpdStatus.NEGATIVE_FLUX;
                logger.trace("Invalid source flux [" + oldParamEstimates[2] + "] electrons.");
                valid = false;
                
            }
        }

        // this allows time for the results from a cycle to be recorded before exiting.
        if (iterationCounter > 0) {
            if (ipdChi2Proxy < 0.0 || Double.isNaN(ipdChi2Proxy)) {
                ipdStatus = IpdStatus.INVALID_CHI2;
                logger.trace("Invalid chi-squared value [" + ipdChi2Proxy + "]");
                valid = false;
            }
        }
        return valid;
    }

    /**
     * Validate fixed fields passed to Algorithm
     * @return true if all valid
     *         false if one or more invalid
     */
    private boolean validateFixedFields() {
        // An exact zero total flags an empty window. Positive and negative samples that cancel
        // would also trigger it.
        boolean windowIsEmpty = ArrayUtil.totalArray(dataValues) == 0.0;
        if (windowIsEmpty) {
            ipdStatus = IpdStatus.EMPTY_WINDOW;
            logger.warn("Effective samples indicate an empty window : " + Arrays.toString(dataValues));
            return false;
        }

        for (int i = 0; i < dataValues.length; i++) {
            // Samples below -RON² are masked; those already masked stay masked. For example, RON 4
            // masks values under -16.
            if (!ipdMask[i]) ipdMask[i] = dataValues[i] < -1.0 * readOutNoise * readOutNoise;
        }
        
        boolean bkgIsInvalid = ArrayUtil.minArray(background) < 0.0;
        if (bkgIsInvalid) {
            ipdStatus = IpdStatus.INVALID_BKG;
            logger.warn("Model background for this window is not valid : " + Arrays.toString(background));
            return false;
        }
        
        if(!sufficientDoF())
            return false;

        return true;
    }
    
    /**
     * Sets INSUFFICIENT_DATA unless the unmasked samples outnumber nParam by at least one.
     */
    private boolean sufficientDoF() {

        int numUnmaskedSamples = 0;
        for(boolean maskValue: ipdMask) { if(maskValue == false) numUnmaskedSamples++; }
        
        int dof = numUnmaskedSamples - nParam;
        if(dof <= 0) {
            ipdStatus = IpdStatus.INSUFFICIENT_DATA;
            logger.debug("Insufficient unmasked data samples : " + dof);
            return false;
        }
        
        return true;
    }
    
    /**
     * Update the image model for optimisation. Called immediately before each mlFITTER invocation
     * @throws GaiaException if model update fails.
     */
    private void updateModel() throws GaiaException {

        // background & includeLocalbg => (background + (param 2 1D,param 3 2D))
        // background & !includeLocalbg => background 
     
        double[] winBkg = (double[])background.clone();
        if(fitLocalBackground) {
            double localBkg = is1D ? oldParamEstimates[2] : oldParamEstimates[3];
            for(int i=0; i < winBkg.length; i++) {
                winBkg[i] += localBkg;
            }
        }
        winModeller.setBackground(winBkg, ipdMask);

        if (is1D) {
            winModeller.setALLocation(oldParamEstimates[0]);
            winModeller.setSrcElectrons(oldParamEstimates[1]);
            winModeller.update(false, false);
            modelValues = winModeller.getSampleModel();
            modelFirstDerivatives = winModeller.getSampleModelDerivatives();
        } else {
            winModeller.setALLocation(oldParamEstimates[0]);
            winModeller.setACLocation(oldParamEstimates[1]);
            winModeller.setSrcElectrons(oldParamEstimates[2]);
            winModeller.update(false, false);
            modelValues = winModeller.getSampleModel();
            modelFirstDerivatives = winModeller.getSampleModelDerivatives();
        }
    }

    /**
     * This determines whether or not the infinite loop should terminate.
     * @return boolean.
     */
    private boolean finished() {
    	// Iteration 0 never counts as converged, so at least one fit always runs.
    	if (0 == iterationCounter) {
    		ipdStatus = IpdStatus.UNDEFINED;
    		return false;
    	}    	
    	// With maxIter N, up to N+1 fits run before MAX_ITER_REACHED is set.
    	if (iterationCounter > maxIter) {
            ipdStatus = IpdStatus.MAX_ITER_REACHED;
            return true;
        }
        boolean[] paramConverged = new boolean[nParam];
        for (int i = 0; i < paramConverged.length; i++) {
            paramConverged[i] = true;
        }        
        boolean allParamsConverged = true;
        for (int i = 0; i < nParam; i++) {
            double oldVal = oldParamEstimates[i];
            double newVal = newParamEstimates[i];
            double newErr = newParamErrors[i];
            double absChange = Math.abs(newVal - oldVal);
            double fracErrCriterion = fracError * newErr;

            // check fracError criterion to evaluate convergence, considering special parameters like ACC or alBias using absChange criterion
            if (absChange > fracErrCriterion && absChange > absoluteTolerances[i]) {
                paramConverged[i] = false;
                allParamsConverged = false;
            }
            // trace the convergence table
            if (logger.isTraceEnabled()) {
                if (i == 0) {
                    logger.trace(String.format("%25s%20s%20s%20s%20s%20s%20s", "PARAMETER", "OLD_VAL", "NEW_VAL", "NEW_ERR",
                            "ABS_CHANGE", "FRAC_ERR_CRITERION", "CONVERGED"));
                }
                logger.trace(String.format(paramIterFormat, winModeller.getParameterNames()[i],
                        oldVal, newVal, newErr, absChange, fracErrCriterion,
                        paramConverged[i]));
            }
        }
        if (allParamsConverged) {
        	ipdStatus = IpdStatus.SUCCESS;
        } else {
        	ipdStatus = IpdStatus.UNDEFINED;
        }        
        return allParamsConverged;
    }

    /**
     * Initialise arrays
     */
    private void createArrays() {
        // new starts equal to old so that the first copy in the loop keeps the caller's estimates.
        newParamEstimates = (double[])oldParamEstimates.clone();
        newParamErrors    = new double[nParam];
        origInputMask     = (boolean[]) ipdMask.clone();
    }

    /**
     * {@inheritDoc}
     */
    public void reset() {
        absoluteTolerances = null;
        acBinning          = Integer.MIN_VALUE;
        acSize             = Integer.MIN_VALUE;
        alBinning          = Integer.MIN_VALUE;
        alSize             = Integer.MIN_VALUE;
        background         = null;
        dataValues         = null;
        fracError          = Double.NaN;
        ipdChi2Proxy       = Double.NaN;
        ipdDeviance        = Double.NaN;
        ipdDoF             = Integer.MIN_VALUE;
        ipdMask            = null;
        origInputMask      = null;
        ipdStatus          = IpdStatus.UNDEFINED;
        is1D               = false;
        iterationCounter   = 0;
        maxIter            = Integer.MIN_VALUE;
        mlFitter.reset();
        modelFirstDerivatives = null;
        modelValues        = null;
        newParamErrors     = null;
        newParamEstimates  = null;
        nParam             = Integer.MIN_VALUE;
        oldParamEstimates  = null;
        readOutNoise       = Double.NaN;
        swsInfo            = null;
        subWindowUsed      = false;
        subWindowALOffset  = Integer.MIN_VALUE;
        subWindowALLength  = Integer.MIN_VALUE;
        includeCalibrationErrors = false;
        winModeller        = null;
        ipdInfo            = null;
        deltasByIter.clear();
        chiSqByIter.clear();
        dampingFactor = 1.0;
        divergentIterCount = 0;
    }

    private void constrainParams() {
        if (is1D) {
            // The flux floor stops the next model from getting zero or negative flux, which
            // validation would reject.
            newParamEstimates[1] = Math.max(newParamEstimates[1], MINSRCELECTRONS);
            if (fitLocalBackground) {
                newParamEstimates[2] = Math.max(newParamEstimates[2], 0.0);
            }
        } else {
            newParamEstimates[2] = Math.max(newParamEstimates[2], MINSRCELECTRONS);
            if (fitLocalBackground) {
                newParamEstimates[3] = Math.max(newParamEstimates[3], 0.0);
            }
        }
    }
}
