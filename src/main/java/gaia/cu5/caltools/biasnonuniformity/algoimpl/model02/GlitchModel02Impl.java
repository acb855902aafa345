package gaia.cu5.caltools.biasnonuniformity.algoimpl.model02;

import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.Calibrator;
import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.FitParam;
import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.Status;
import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dmimpl.FitParamImpl;
import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dmimpl.GlitchParam02Impl;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.numeric.mask.GMask;
import gaia.cu1.tools.numeric.mask.GMaskImpl;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu1.tools.satellite.definitions.INSTRUMENT;
import gaia.cu5.caltools.biasnonuniformity.algo.model02.GlitchModel02;
import gaia.cu5.caltools.biasnonuniformity.function.model02.GlitchFunction02;
import gaia.cu5.caltools.biasnonuniformity.util.BiasNonUniformityModel02Utils;
import gaia.cu5.caltools.biasnonuniformity.util.BiasNonUniformityUtils;
import gaia.cu5.caltools.biasnonuniformity.util.Constants;
import gaia.cu5.caltools.numeric.lma.algoimpl.LevenbergMarquardtImpl;
import gaia.cu5.caltools.numeric.stats.CtSimpleStatistics;
import gaia.cu5.caltools.util.Accumulator;
import gaia.cu5.caltools.util.ListConversionUtils;
import gaia.cu5.caltools.util.OutlyingMeasurementsUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.math4.legacy.stat.StatUtils;

public class GlitchModel02Impl extends GlitchModel02 {

    /** Used for formatting error values */
    private static final String PM = " +/- "; //$NON-NLS-1$

    /** Algorithm version */
    private static final String ALGO_VERSION = "1.0.0"; //$NON-NLS-1$

    /** Maximum observed offset in recovery from a glitch */
    private static final double MAX_OFFSET_IN_RECOVERY = 20.0;

    /**
     * Maximum allowed k_glitch. If this value is exceeded, the model is reset
     * to its default starting values and is re-optimized.
     */
    private static final double MAX_K_GLITCH = 5.0;

    /** How many calibrations to use prior to the maximum sample allowed */
    private static final double SAMPLES_BEFORE_LAST_TO_USE = 2.0;

    /**
     * Sequence ids used for this glitch
     */
    private Accumulator seqIds;

    /**
     * delta_offset(g,0) at time of passage of first glitch pixel (in LSB)
     */
    private double deltaGlitch0;

    /** Uncertainty in deltaGlitch0 (in LSB) */
    private double sigmaDeltaGlitch0;

    /** Number of flush in last calibration */
    private int lastFlushLength;

    /**
     * Called once when creating an instance of the algorithm.
     */
    @Override
    public void init() {
        algorithmVersion = ALGO_VERSION;
        glitchParam = new GlitchParam02Impl();
        modelId = 2;
        numRequiredInputs = 5; // bin_AC, t_delta, sample_no must be always be
        // set
        parameters = new double[7];
        offsetVariations = new Accumulator();
        offsetVariances = new Accumulator();
        sampleNos = new Accumulator();
        lma = new LevenbergMarquardtImpl();
        tDeltas = new Accumulator();
        acBinnings = new Accumulator();
        seqIds = new Accumulator();
        numDataPoints = 0;
        numRejected = 0;
        glitchFunction = new GlitchFunction02();
        glitchNumber = 0;
        status = Status.UNDEFINED;

    }

    /**
     * @see gaia.cu5.caltools.biasnonuniformity.algo.model02.GlitchModel02#setAlgorithmFields()
     */
    @Override
    protected void setAlgorithmFields() {
        FitParam fitParam = new FitParamImpl();
        // The status is copied by ordinal, so Status.values() must keep the same order as the
        // status type used here.
        fitParam.setStatus(Status.values()[status.ordinal()]);
        glitchParam.setModelId(modelId);
        glitchParam.setGlitchNumber((byte) glitchNumber);
        switch (status) {
        case SUCCEEDED: {
            // normal state, all good!
            fitParam.setChiSquared(lma.getChiSq());
            int nPar = parameters.length;
            covar = new double[nPar][nPar];
            for (int i = 0; i < nPar; i++) {
                for (int j = 0; j < nPar; j++) {
                    covar[i][j] = lma.getCovariance()[i][j];
                }
            }
            // When a parameter is held fixed, the fit reports no variance for it, so the variance
            // of the independent estimate is put in its place.
            if (lma.getFixedParameters()[0]) {
                covar[0][0] = sigmaDeltaGlitch0 * sigmaDeltaGlitch0;
            }
            if (lma.getFixedParameters()[2]) {
                covar[2][2] = sigmaRobustMedian * sigmaRobustMedian;
            }
            fitParam.setCovar(covar);
            fitParam.setNumObs(numDataPoints);
            fitParam.setRmsResidual(lma.getRobustRMS());
            // numPar counts only the free parameters of the final fit.
            int numPar = 0;
            for (boolean flag : lma.getFixedParameters()) {
                if (!flag) {
                    numPar++;
                }
            }
            fitParam.setNumPar(numPar);
            glitchParam.setDeltaGlitch0(Double.valueOf(parameters[0]));
            glitchParam.setDeltaGlitch1(Double.valueOf(parameters[1]));
            glitchParam.setDeltaGlitchLim(Double.valueOf(parameters[2]));
            glitchParam.setKGlitch(Double.valueOf(parameters[3]));
            glitchParam.setEBin(Double.valueOf(parameters[4]));
            glitchParam.setMaxbinAc(Double.valueOf(parameters[5]));
            glitchParam.setTauRecover(Double.valueOf(parameters[6]));
            break;
        }
        case DEFAULT: {
            fitParam.setChiSquared(Double.NaN);
            int nPars = parameters.length;
            covar = new double[nPars][nPars];
            for (int i = 0; i < nPars; i++) {
                for (int j = 0; j < nPars; j++) {
                    covar[i][j] = 0.0;
                }
            }
            fitParam.setCovar(covar);
            fitParam.setNumObs(0);
            fitParam.setRmsResidual(Double.NaN);
            glitchParam.setDeltaGlitch0(0.0);
            glitchParam.setDeltaGlitch1(0.0);
            glitchParam.setDeltaGlitchLim(0.0);
            glitchParam.setKGlitch(1.0);
            glitchParam.setEBin(0.0);
            glitchParam.setMaxbinAc(0.0);
            glitchParam.setTauRecover(1.0);
            break;
        }
        default: {
            // flag failed model with NaN parameter values
            glitchParam.setModelId(modelId);
            glitchParam.setDeltaGlitch0(Double.NaN);
            glitchParam.setDeltaGlitch1(Double.NaN);
            glitchParam.setDeltaGlitchLim(Double.NaN);
            glitchParam.setKGlitch(Double.NaN);
            glitchParam.setEBin(Double.NaN);
            glitchParam.setMaxbinAc(Double.NaN);
            glitchParam.setTauRecover(Double.NaN);
        }
        }
        glitchParam.setFitParams(fitParam);
    }

    /**
     * Get the model value for given ACbin, tDelta and sampleAfterGlitch.
     * 
     * @param delta
     *            Time since release of the glitch
     * @param binningAc
     *            AC bin number
     * @param sampleAfterGlitch
     *            sample number after glitch
     * @return Offset bias voltage (in LSB) predicted by the model
     */
    @Override
    public double getModelValue(double delta, double binningAc,
            int sampleAfterGlitch) {
        double result = Double.NaN;
        // the function is always defined
        invoke();
        if (status == Status.SUCCEEDED || status == Status.DEFAULT) {
            double[] x = new double[3];
            x[0] = delta;
            x[1] = binningAc;
            x[2] = sampleAfterGlitch;
            result = glitchFunction.getY(x, parameters);
        }
        return result;
    }

    /**
     * Get the model value and error for given ACbin, tDelta
     * and sampleAfterGlitch.
     * 
     * @param delta
     * 		Time since release of the glitch
     * @param binningAc
     * 		AC bin number
     * @param sampleAfterGlitch
     * 		sample number after glitch
     * @return the value of the model at the given parameter values, and its error
     */
    @Override
    public double[] getModelValueAndError(double delta, double binningAc,
            int sampleAfterGlitch) {
    	// Returns {value, error}, or two NaNs if the model is not usable.
    	double[] result = { Double.NaN, Double.NaN };
    	// the function is always defined
    	invoke();
        if (status == Status.SUCCEEDED || status == Status.DEFAULT) {
            double[] x = new double[3];
            x[0] = delta;
            x[1] = binningAc;
            x[2] = sampleAfterGlitch;
            result = glitchFunction.getYWithError(x, parameters, covar, isFixedParameter);
        }
    	return result;
    }

    /**
     * Determine the values of this glitch's model parameters from the fitting
     * of calibration data. Called from invoke() after prepareCalibrationData().
     * The model parameters are obtained from a Levenberg-Marquardt fit and
     * values are stored in parameters array.
     */
    @Override
    public void determineGlitchParams() {

        try {

            // for the SM strips fix delta0 and delta_lim to their
            // independently calibrated values
            if (ccdStrip.getCcdStripNumber() < CCD_STRIP.AF1
                    .getCcdStripNumber()) {
                parameters[0] = deltaGlitch0;
                parameters[2] = robustMedian;
                isFixedParameter[0] = true;
                isFixedParameter[2] = true;
            }

            // initial set up
            lma.setFunction(glitchFunction, parameters, yDataPoints,
                    xDataPoints, weights, isFixedParameter, null, null);

            // invoke minimization
            lma.invoke();

            // For AF/XP glitches after the first, a fitted limit more than 5 sigma from the robust
            // level is treated as degenerate. The fit is reset to the given starting values with
            // the limit fixed at the robust level. Parameters 5 and 6 keep their fitted values.
            if (ccdStrip.getCcdStripNumber() >= CCD_STRIP.AF1
                    .getCcdStripNumber() && glitchNumber > 0
                    && Math.abs(parameters[2]
                            - robustMedian) > 5.0 * sigmaRobustMedian) {
                logger.info("Attention : - Degenerate behaviour of glitch g = " //$NON-NLS-1$
                        + glitchNumber);
                logger.info("              Warning criteria is ABS(" //$NON-NLS-1$
                        + "DeltaGlitchLim - robustLim) < " //$NON-NLS-1$
                        + 5.0 * sigmaRobustMedian);
                logger.info("              At first fit, delta-glitch-lim = " //$NON-NLS-1$
                        + parameters[2]);
                logger.info("              Refitting with fixed" //$NON-NLS-1$
                        + " delta-glitch-lim = " //$NON-NLS-1$
                        + robustMedian);
                isFixedParameter[2] = true;
                lma.reset();
                parameters[0] = initialParametersGiven[0];
                parameters[1] = initialParametersGiven[1];
                parameters[2] = robustMedian;
                parameters[3] = initialParametersGiven[3];
                parameters[4] = initialParametersGiven[4];
                lma.setFunction(glitchFunction, parameters, yDataPoints,
                        xDataPoints, weights, this.isFixedParameter, null,
                        null);

                // invoke minimization
                lma.invoke();
            }
            // if k_glitch is non-positive or too large, we assume that we got a
            // problem, and then try to refit with defaults
            if (parameters[3] <= 0.0 || parameters[3] > MAX_K_GLITCH) {

                // bad solution
                if (logger.isTraceEnabled()) {
                    logger.trace(
                            "Attention : - Suspicious behaviour of glitch g = " //$NON-NLS-1$
                                    + glitchNumber);
                    logger.trace("              Warning criteria is K glitch" //$NON-NLS-1$
                            + " to be positive and less than " + MAX_K_GLITCH); //$NON-NLS-1$
                    logger.trace(
                            "Parameters prior to editing: " + Arrays.toString(parameters)); //$NON-NLS-1$
                    logger.trace(
                            "Errors on parameters prior to editing: " + //$NON-NLS-1$
                                    Arrays.toString(lma.getStandardErrorsOfParameters()));
                    logger.trace(
                            "Robust RMS prior to editing: " + lma.getRobustRMS()); //$NON-NLS-1$
                    logger.trace(
                            "Reduced chi-squared prior to editing: " + //$NON-NLS-1$
                                    lma.getChi2Goodness());
                }
                // A copy is made so the fixed flags from the earlier fits are extended here
                // without changing isFixedParameter.
                boolean[] fixedParams = new boolean[lma.getFixedParameters().length];
                System.arraycopy(lma.getFixedParameters(), 0, fixedParams, 0,
                        fixedParams.length);

                // parameters and fixed parameters reset to default
                // first set delta_lim
                parameters[2] = robustMedian;
                fixedParams[2] = true;
                if (!ccdStrip.isSm()) {
                    parameters[3] = 5.0;
                    fixedParams[3] = true;
                    // also reset delta0 
                    parameters[0] = 0.0;
                } else {
                    // fix recover time to big default value for SM 
                    // but leave the default k_glitch as free parameter
                    parameters[6] = 100.0;
                    fixedParams[6] = true;
                    parameters[3] = 5.0;
                }
                // now reset and refit
                lma.reset();
                parameters[1] = 0.0;
                parameters[4] = 0.0;
                if (!fixedParams[6]) {
                    parameters[6] = 100.0;
                }
                lma.setFunction(glitchFunction, parameters, yDataPoints,
                        xDataPoints, weights, fixedParams, null, null);

                // invoke minimization
                lma.invoke();
            }

            if (logger.isTraceEnabled()) {
                logger.trace("Glitch number (zero-based) = " //$NON-NLS-1$
                        + glitchNumber);
                String[] pars = {"delta_glitch(g,0) [LSB]  ", //$NON-NLS-1$
                        "delta_glitch(g,1) [LSB]  ", //$NON-NLS-1$
                        "delta_glitch_lim(g) [LSB]", //$NON-NLS-1$
                        "k_glitch(g)              ", //$NON-NLS-1$
                        "E_BIN [LSB/pix]          ", //$NON-NLS-1$
                        "max(bin_AC) [pix]    ", //$NON-NLS-1$
                        "tau_rec [Tmc]            " }; //$NON-NLS-1$
                for (int i = 0; i < pars.length; i++) {
                    logger.trace(pars[i] + ": " + parameters[i] + PM //$NON-NLS-1$
                            + lma.getStandardErrorsOfParameters()[i]);
                }
                logger.trace("RMS:                 " + lma.getRobustRMS()); //$NON-NLS-1$
                logger.trace("Reduced chi-squared: " //$NON-NLS-1$
                        + lma.getChi2Goodness());
            }

            // The status is SUCCEEDED whenever no GaiaException is thrown, even if the last refit
            // result was not checked.
            status = Status.SUCCEEDED;

        } catch (GaiaException e) {
            status = Status.FAILED;
            logger.warn(
                    "Failed to determine glitch parameters for glitch number " //$NON-NLS-1$
                            + glitchNumber);
            logger.warn(
                    "from batch " + ToStringBuilder.reflectionToString(calibs)); //$NON-NLS-1$
            logger.error("Exception", e); //$NON-NLS-1$

        }

    }

    /**
     * The relevant data are located, offsets calculated and data is rejected
     * if found to exceed the validated or typical boundaries. The remaining
     * values are stored in xDataPoints, yDataPoints and weights arrays, and
     * equivalent sets of outlying points are stored as well. The x-axis
     * components are stored as xDataPoints[i][0], xDataPoints[i][1] and
     * xDataPoints[i][2] corresponding to tDelta, binAc and sampleAfterGlitch
     * respectively.
     * 
     * @return False if less than six calibration points remain, true if valid
     *         points remain and the model is feasible.
     */
    @Override
    public boolean prepareCalibrationData() {
        Calibrator[] calsSortedBySequence = calibs.getNuCalibrators();
        sortCalibrators(calsSortedBySequence);
        logger.trace(
                "Number of calibrators given is " + calsSortedBySequence.length); //$NON-NLS-1$

        int brakingSampleTime = 0;
        if (ccdStrip.isAf29() || ccdStrip.isXp()) {
            brakingSampleTime = Constants.getTSample0(instrument, modeFlag).intValue() + 2;
        }

        boolean noFlush = true;

        lastFlushLength = 0;
        int flushGlitch = Integer.MIN_VALUE;

        int currentSeq = Integer.MIN_VALUE;
        double tStartNEqualsZero = 0.0; //initialize tStartNEqualsZero
        // offsets of the samples near the end of the recovery, used for the
        // robust estimate of the limiting offset
        ArrayList<Double> listOfOffsets = new ArrayList<>();
        int sampleAfterGlitch = 1;
        int calibGlitchNumber = 0;
        double maxSampleAfterGlitch = 0.0;

        for (Calibrator cal : calsSortedBySequence) {

            // reset flush & glitch variables
            if (cal.getSequenceId() != currentSeq) {
                noFlush = true;
                currentSeq = cal.getSequenceId();
                sampleAfterGlitch = 1;
                calibGlitchNumber = 0;
                lastFlushLength = 0;
                // A new sequence starts with sample number 1 and a placeholder reference time; the
                // glitch-change branch below normally replaces both on the first calibrator.
                tStartNEqualsZero = 1897.0;
            }

            // reset sample after glitch for new strip cluster
            int newLastGlitchNumber = BiasNonUniformityUtils
                    .lastGlitch(cal.getTStart());

            // lastGlitch maps TStart to the index of the most recent glitch. When it changes, a
            // new recovery begins, so counting restarts at sample 0 and t_delta is measured from
            // this calibrator's TStart.
            if (calibGlitchNumber != newLastGlitchNumber) {
                lastFlushLength = 0;
                calibGlitchNumber = newLastGlitchNumber;
                sampleAfterGlitch = 0;
                tStartNEqualsZero = cal.getTStart();

                // establish tStartNEqualsZero for the correct t_delta
                // for these cases need to subtract the pause between the
                // first &
                // second relaxed samples after flush
                if (!BiasNonUniformityUtils.isFreezeFlagSet(cal.getFlags())) {
                    if (BiasNonUniformityUtils
                            .isBrakeFlagSet(cal.getFlags())) {
                        sampleAfterGlitch++;
                        tStartNEqualsZero -= brakingSampleTime;
                    }
                }
            } else if (BiasNonUniformityUtils.isBrakeFlagSet(cal.getFlags())) {
                // Within a recovery, a braked sample advances the sample number by two, so a
                // skipped sample still takes up a slot; any other calibrator advances it by one.
                sampleAfterGlitch++;
                sampleAfterGlitch++;
            }
            else {
            	sampleAfterGlitch++;
            }

            //recover telescope glitch number and sample after glitch for the SM

            if (calibs.getCcdStrip() < CCD_STRIP.AF1.getCcdStripNumber()) {
                calibGlitchNumber = BiasNonUniformityUtils
                        .lastSmGlitch(cal.getAcColumn());
                sampleAfterGlitch = BiasNonUniformityUtils
                        .smSampleAfterGlitch(cal.getAcColumn());
                tStartNEqualsZero = Constants.T_START_AFTER_LAST_SM_GLITCH[calibGlitchNumber];
            }
            
            // calculated offset variation value
            double rms = BiasNonUniformityUtils.getTypicalNoiseTotalAdu(instrument,
                    modeFlag) / Math.sqrt(cal.getNSamples());
            
            // remove the prescan level and the common baseline from the signal
            double prescan = getPrescanLevel(cal);
            double[] cbAndError = commonBaseline.isEmpty() ? new double[2] : BiasNonUniformityModel02Utils.calculateModel02CommonBaseline(
                    commonBaseline.get(0).getCoeffs(), cal.getBinningAc(),
                    commonBaseline.get(0).getFitParams().getCovar());
            double offsetVariation = cal.getSignal() - prescan - cbAndError[0];
            double commonBaselineError = cbAndError[1];
                                            
            // The sample noise and the common-baseline model error are independent, so they add in
            // quadrature. With unit weight errors this variance is replaced by the square of the
            // baseline fit's RMS residual, which gives every point the same weight.
            double variance = rms * rms
                    + commonBaselineError * commonBaselineError;

            if (unitWeightErrors && !commonBaseline.isEmpty()) {
                double cbRmsResidual = commonBaseline.get(0).getFitParams()
                        .getRmsResidual();
                variance = cbRmsResidual * cbRmsResidual;
            }
            
            // Both helpers must run for every calibrator, including rejected ones, so that flush
            // state and lastFlushLength follow the whole sequence.
            flushGlitch = getFlushGlitch(flushGlitch, calibGlitchNumber, cal);
            noFlush = getNoFlush(noFlush, cal);

            // reject spurious values from both models
            if (offsetVariation < 400.0 * rms
            		&& (noFlush || calibGlitchNumber != flushGlitch)) {
                // && binds tighter than ||. Points beyond maxSamplesAfterGlitch are rejected only
                // on AF/XP strips, but an invalid measurement level is rejected on every strip.
                if (sampleAfterGlitch > maxSamplesAfterGlitch &&
                        calibs.getCcdStrip() >= CCD_STRIP.AF1.getCcdStripNumber() ||
                        !isMeasurementLevelValid(offsetVariation)) {
                    numRejected++;
                } else if ((calibGlitchNumber % 4) == glitchNumber) {
                    // preprocess cal if it belongs to this glitch's group of four
                    addMeasurement(tStartNEqualsZero, sampleAfterGlitch, cal,
                            offsetVariation, variance); 
                    maxSampleAfterGlitch = Math.max(maxSampleAfterGlitch,
                            sampleAfterGlitch);
                }
            }
            // end loop over cals
        }

        logger.trace("Number rejected " + numRejected + "; now have " + //$NON-NLS-1$ //$NON-NLS-2$
                offsetVariations.size() + " offset variations."); //$NON-NLS-1$

        // Only the last few samples of each recovery are used to estimate the limiting offset.
        // With a maximum sample of 10, samples 8 to 10 qualify. SM strips use all of their
        // samples.
        for (int i = 0; i < sampleNos.size(); i++) {
            if (sampleNos.get(i) >= (maxSampleAfterGlitch
                    - SAMPLES_BEFORE_LAST_TO_USE) || ccdStrip
                            .getCcdStripNumber() < CCD_STRIP.AF1
                                    .getCcdStripNumber()) {
                listOfOffsets.add(offsetVariations.get(i));
            }
        }
        
        // With more than two offsets the level is a 3-sigma clipped mean, and its error is the
        // median absolute deviation scaled by 1.4826 and divided by sqrt(n). For example, a MAD of
        // 2 with n = 9 gives about 0.99. With one or two offsets the plain mean and RMS are used.
        // With none, both are zero.
        if (listOfOffsets.size() > SAMPLES_BEFORE_LAST_TO_USE) {
            double[] vector = ListConversionUtils
                    .toDoubleArray(listOfOffsets);
            GMask mask = new GMaskImpl(vector.length);
            // The mask is created without entries set, and the same mask is passed again to the
            // median below.
            robustMedian = CtSimpleStatistics
                    .getClippedMeanKSigma(vector, mask, 3.0);
            // absolute deviations, for the median absolute deviation
            for (int i = 0; i < vector.length; i++) {
                vector[i] = Math.abs(vector[i] - robustMedian);
            }
            sigmaRobustMedian = 1.4826
                    * CtSimpleStatistics.getMedian(vector,
                            mask)
                    / Math.sqrt(listOfOffsets.size());

        } else if (listOfOffsets.size() > 0) {
            robustMedian = StatUtils
                    .mean(ListConversionUtils.toDoubleArray(listOfOffsets));
            sigmaRobustMedian = CtSimpleStatistics.getRMS(ListConversionUtils
                    .toDoubleArray(listOfOffsets), robustMedian);
        } else {
            robustMedian = 0.0;
            sigmaRobustMedian = 0.0;
        }

        // calibratedDataIsValid uses robustMedian to estimate deltaGlitch0, so the level must be
        // computed first.
        return calibratedDataIsValid();

    }

    /**
     * Any calibrator with NFlush > 0 marks the sequence as flushed and records the longest flush.
     * For glitch 0 on RVS, flushes shorter than 3 are ignored as long as no flush of 3 or more has
     * been seen.
     */
    private boolean getNoFlush(boolean noFlush, Calibrator cal) {
    	if (cal.getNFlush() > 0) {
    		noFlush = false;
    		lastFlushLength = Math.max(lastFlushLength, cal.getNFlush());
    	}
    	if (glitchNumber == 0
    			&& instrument == INSTRUMENT.RVS
    			&& cal.getNFlush() < 3
    			&& lastFlushLength < 3) {
    		noFlush = true;
    	}
    	return noFlush;
    }

    /**
     * Records the glitch number of the most recent flushed calibrator; it stays at
     * Integer.MIN_VALUE until a flush is seen.
     */
    private int getFlushGlitch(int flushGlitch, int calibGlitchNumber,
            Calibrator cal) {
        if (cal.getNFlush() > 0) {
            flushGlitch = calibGlitchNumber;
        }
        return flushGlitch;
    }

    /**
     * All six accumulators receive one entry per accepted point. Index i must refer to the same
     * measurement in each one.
     */
    private void addMeasurement(double tStartNEqualsZero,
            int sampleAfterGlitch, Calibrator cal, double offsetVariation,
            double variance) {
        offsetVariations.add(Double.valueOf(offsetVariation));
        sampleNos.add(Double.valueOf(sampleAfterGlitch));
        offsetVariances.add(Double.valueOf(variance));
        // t_delta is TStart minus the start time of sample 0 in the current recovery.
        tDeltas.add(Double.valueOf(cal.getTStart()
                - tStartNEqualsZero));
        acBinnings.add(Double.valueOf(cal.getBinningAc()));
        seqIds.add(Double.valueOf(cal.getSequenceId()));
    }

    private boolean calibratedDataIsValid() {

        // compute the flags for which data points are outlying

        List<Boolean> outlyingDataPointFlags = new ArrayList<>(); // to hold
        // flags for
        // the
        // outlying
        // data
        // points
        OutlyingMeasurementsUtils.flagOutlyingMeasurements(sampleNos,
                offsetVariations, outlyingDataPointFlags, 3.0);

        // flag any remaining high values for samples after the first
        for (int i = 0; i < offsetVariations.size(); i++) {
            // After the statistical flagging, any sample after the first that has an offset above
            // MAX_OFFSET_IN_RECOVERY is treated as outlying, because offsets in recovery are not
            // expected to exceed that value.
            if (sampleNos.get(i) > 1.0
                    && offsetVariations.get(i) > MAX_OFFSET_IN_RECOVERY) {
                outlyingDataPointFlags.set(i, true);
            }
        }

        // now have two matched data sets with outlying points flagged.
        // go through and extract the data that will be passed to the
        // Levenberg-Marquardt model
        int numberOfOutliers = Collections.frequency(outlyingDataPointFlags,
                true);
        numDataPoints = offsetVariations.size();

        boolean doData = logger.isTraceEnabled();
        int numValidDataPoints = numDataPoints - numberOfOutliers;

        // condition for okay fit should be at least 6 datapoints
        if (numValidDataPoints >= 6) {
            // Model feasible, but need to regenerate these list to arrays
            // and present the data to the model.
            yDataPoints = new double[numValidDataPoints];
            xDataPoints = new double[numValidDataPoints][3];
            // Outlying points are copied only when trace logging is on; otherwise the outlying
            // arrays keep their earlier contents.
            if (doData) {
                yDataPointsOutlying = new double[numberOfOutliers];
                xDataPointsOutlying = new double[numberOfOutliers][3];
            }
            weights = new double[numValidDataPoints];
            int j = 0;
            int k = 0;
            deltaGlitch0 = 0.0;
            int deltaGlitch0Count = 0;
            for (int i = 0; i < numDataPoints; i++) {
                // the data are read in this order
                // yDataPoints[i] = offsetVariations
                // xDataPoints[i][2] = sampleNos
                // xDataPoints[i][1] = acBinnings
                // xDataPoints[i][0] = tDeltas
                // exclude outliers iff flagged true
                if (outlyingDataPointFlags.get(i)) {
                    if (doData) {
                        xDataPointsOutlying[k][2] = sampleNos.get(i);
                        xDataPointsOutlying[k][1] = acBinnings.get(i);
                        xDataPointsOutlying[k][0] = tDeltas.get(i);
                        yDataPointsOutlying[k] = offsetVariations.get(i);
                        k++;
                    }
                } else {
                    xDataPoints[j][2] = sampleNos.get(i);
                    xDataPoints[j][1] = acBinnings.get(i);
                    xDataPoints[j][0] = tDeltas.get(i);
                    yDataPoints[j] = offsetVariations.get(i);
                    // Weights are inverse variances; a zero variance gives an infinite weight.
                    weights[j]
                            = 1.0
                                    / offsetVariances.get(i);
                    j++;
                    // deltaGlitch0 is the mean excess of the sample-0 points over the limiting
                    // level, estimated independently of the fit. The SM fit holds it fixed.
                    if (sampleNos.get(i) == 0.0) {
                        deltaGlitch0 += (offsetVariations.get(i)
                                - robustMedian);
                        deltaGlitch0Count++;
                    }
                }
            }
            if (deltaGlitch0Count > 0) {
                deltaGlitch0 = deltaGlitch0 / deltaGlitch0Count;
            }
            sigmaDeltaGlitch0 = 0.0;
            for (int i = 0; i < numDataPoints; i++) {
                if (!outlyingDataPointFlags.get(i)
                        && sampleNos.get(i) == 0.0) {
                    double resid = offsetVariations.get(i) - robustMedian
                            - deltaGlitch0;
                    sigmaDeltaGlitch0 += (resid * resid);
                }
            }
            // The RMS scatter is divided by sqrt(count), giving the error of the mean. For
            // example, residuals of ±1 over 4 points give sqrt(4/16) = 0.5.
            if (deltaGlitch0Count > 0) {
                sigmaDeltaGlitch0 = Math.sqrt(sigmaDeltaGlitch0
                        / ((double) deltaGlitch0Count * deltaGlitch0Count));
            }

            if (logger.isTraceEnabled()) {
                logger.trace("Rejected " + numRejected + " measurements; outlying " //$NON-NLS-1$ //$NON-NLS-2$//$NON-NLS-3$
                        + numberOfOutliers + " measurements; kept " //$NON-NLS-1$
                        + numValidDataPoints);
                logger.trace("Delta-glitch-0 independently calibrated as " //$NON-NLS-1$
                        + deltaGlitch0 + PM + sigmaDeltaGlitch0);
            }

            return true;

        }
        if (numValidDataPoints == 0) {
            logger.warn("No valid data found for glitch number " //$NON-NLS-1$
                    + glitchNumber);
            return false;
        } 
        logger.warn("Too few valid calibration data for glitch number " //$NON-NLS-1$
                + glitchNumber + " (found " + numValidDataPoints //$NON-NLS-1$
                + "; minimum required is 6).");
        return false;
        
    }
}
