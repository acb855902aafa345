/*
 * Fits the model-02 flush-and-recover function to calibrator offsets with the inherited lma fitter
 * and publishes the result as a FlushParam02Impl. prepareCalibrationData keeps calibrators whose
 * offset after subtracting prescan and common baseline passes the checks, then packs the
 * accumulated lists into the shared yDataPoints, xDataPoints and weights arrays.
 * determineFlushParams fits those arrays, refitting with tau_flush pinned if it comes out
 * negative, and sets status. setAlgorithmFields then copies parameters, covariance and fit
 * statistics into flushParam according to that status. The getModelValue methods call invoke
 * before evaluating, and getGlitchModelOffset evaluates GlitchFunction02 from glitch parameters
 * cached on first use.
 */
package gaia.cu5.caltools.biasnonuniformity.algoimpl.model02;

import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.Calibrator;
import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.FitParam;
import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.GlitchParam02;
import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.Status;
import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dmimpl.FitParamImpl;
import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dmimpl.FlushParam02Impl;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu1.tools.satellite.definitions.INSTRUMENT;
import gaia.cu5.caltools.biasnonuniformity.algo.model02.FlushModel02;
import gaia.cu5.caltools.biasnonuniformity.function.model02.FlushAndRecoverFunction02;
import gaia.cu5.caltools.biasnonuniformity.function.model02.GlitchFunction02;
import gaia.cu5.caltools.biasnonuniformity.util.BiasNonUniformityModel02Utils;
import gaia.cu5.caltools.biasnonuniformity.util.BiasNonUniformityUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * <p>
 * Implements {@link FlushModel02} using {@link LMA}.
 * </p>
 * 
 * @see FlushModel02
 */
public final class FlushModel02Impl extends FlushModel02 {
    // ---------------------------------------------------------------------------------------------------------------------------------------- //
    // ------------------------------------------------------------- CONSTANTS -------------------------------------------------------------- //
    // ---------------------------------------------------------------------------------------------------------------------------------------- //

    /** How many standard deviations to throw away when making sure the actual calibrator numbers are sensible. */
    private static final double K_SIGMA = 1.0E10;

    /** Algorithm version number. */
    private static final String ALGO_VERSION = "1.0.0";

    // ---------------------------------------------------------------------------------------------------------------------------------------- //
    // ---------------------------------------------------------------- MEMBERS --------------------------------------------------------------- //
    // ---------------------------------------------------------------------------------------------------------------------------------------- //

    /** The glitch function which is applied to ievaluate risdual calibrator brightness. */
    protected GlitchFunction02 glitchFunction = new GlitchFunction02();

    /**
     * The data points to glitch function, without signal dependent glitches:
     * <ul>
     * <li>0 - t_delta
     * <li>1 - bin_ac
     * <li>2 - sample number after the glitch
     * </ul>
     */
    protected double[] xGlitch = new double[3];

    /**
     * Fitting parameters to the glitch function, one row per glitch parameter set.
     */
    protected double[][] gParArray;

    /**
     * {@inheritDoc}
     * <p>
     * 
     * <pre>
     * <b>Inputs:</b>
     *   - parameters
     *   - weights
     *   - y data points
     *   - x data points
     *   
     * <b>Implementation:</b>
     *   - setup the LMA
     *   - invoke the LMA fit
     * 
     * <b>Outputs:</b>
     *   - parameters
     *   
     * <b>Failures:</b>
     *   - set the status to FAILED
     * </pre>
     * 
     * </p>
     */
    @Override
    protected void determineFlushParams() {
        // A GaiaException from either the first fit or the constrained refit lands in the catch
        // and marks the whole determination FAILED.
        try {
            doAFit();
            
            // check for constrained parameters
            if(parameters[2] < 0d) {
                // Index 2 holds tau_flush. It is set to 100 and flagged fixed, and the fitter is
                // reset before doAFit passes the arrays again, so the second fit adjusts only the
                // remaining free parameters.
                logger.info("Attention: negative tau_flush from LMA optimisation: refitting with constrained value.");
                parameters[2] = 100d;
                isFixedParameter[2] = true;
                lma.reset();
                doAFit();
            }

            // SUCCEEDED is reached only if neither fit threw.
            status = Status.SUCCEEDED;
        } catch (GaiaException e) {
            status = Status.FAILED;
            logger.warn("Failed to determine flush parameters "
                    + " from batch " + calibs.toString());
            logger.warn(e.toString());
        }

    }

    /**
     * Hands the shared parameters, y, x, weights and fixed-flag arrays to the fitter. The results
     * are read back from parameters afterwards, both in the trace below and in setAlgorithmFields.
     */
    private void doAFit() throws GaiaException {
        // setup the LMA
        lma.setFunction(flushAndRecoverFunction, parameters, yDataPoints, xDataPoints, weights, isFixedParameter, null, null);

        // enable refits
        double kappa = 10.0;
        // The AF instrument uses a kappa of 50 for the single refit; all other devices use 10.
        if (instrument == INSTRUMENT.AF) {
            kappa = 50.0;
        }
        lma.enableRefits(1, kappa);

        // invoke the LMA fit
        lma.invoke();

        // Index 0 is D_BIN, 1 is delta_flush1, 2 is tau_flush and 3 is tau_rec. Index 4 is not
        // logged. The common baseline is shown as none when the list is empty.
        if (logger.isTraceEnabled()) {
            String pm = " +/- ";
            CCD_STRIP ccdStrip = CCD_STRIP.getCcdStrip(calibs.getCcdStrip());
            logger.trace("Flush model for device " + ccdStrip.toString() + " with AL/AC binning " + calibs.getBinningAl() + "/" + calibs.getBinningAc());
            logger.trace("D_BIN [LSB]:   " + parameters[0] + pm + lma.getStandardErrorsOfParameters()[0]);
            logger.trace("delta_flush1 [LSB]:   " + parameters[1] + pm + lma.getStandardErrorsOfParameters()[1]);
            logger.trace("tau_flush [Tmc]:      " + parameters[2] + pm + lma.getStandardErrorsOfParameters()[2]);
            logger.trace("tau_rec [Tmc]         " + parameters[3] + pm + lma.getStandardErrorsOfParameters()[3]);
            logger.trace("RMS:                  " + lma.getRobustRMS());
            logger.trace("Reduced chi-squared:  " + lma.getChi2Goodness()); // predicted value is around 1.0
            logger.trace("Common baseline offset: " + (commonBaselineParam.isEmpty() ? "none" : Arrays.toString(commonBaselineParam.get(0).getCoeffs())));
            logger.trace("Glitch limiting offset: " + deltaGlitchLim);
        }
    }

    /**
     * Initialize the model's parameters in a default manner.
     */
    @Override
    protected void init() {
        // super.init runs first so that the model id, input count, parameter array and function
        // set below replace whatever the base class assigned.
        super.init();

        // the algorithm version number
        algorithmVersion = ALGO_VERSION;
        flushParam = new FlushParam02Impl();

        // the model id needs to be overwriten
        modelId = 2;

        // the number of input parameters needs to be specified in the derived class
        numRequiredInputs = 4;
        // Five parameters against four inputs. The fifth element is published as maxbin_ac in
        // setAlgorithmFields.
        parameters = new double[5];

        // set the flush functions to the model type descendant of FlushAndRecoverFunction
        flushAndRecoverFunction = new FlushAndRecoverFunction02();

        // array to be filled with glitch parameters
        gParArray = null;
    }

    /**
     * Initialise the returned flush parameters.
     */
    @Override
    protected void setAlgorithmFields() {
        // Only the status is set on fitParam in all branches; the other fields depend on the
        // switch below.
        FitParam fitParam = new FitParamImpl();
        fitParam.setStatus(Status.values()[status.ordinal()]);
        flushParam.setModelId(modelId);

        // nPar is the parameter array length, 5 after init, so the stored covariance is 5 by 5.
        int nPar = parameters.length;

        switch (status) {
            case SUCCEEDED:
                // enter stuff from LMA
                fitParam.setChiSquared(lma.getChiSq());

                // The covariance is copied element by element into a freshly allocated array that
                // is also kept in covar for getModelValueAndError.
                covar = new double[nPar][nPar];
                for (int i = 0; i < nPar; i++) {
                    for (int j = 0; j < nPar; j++) {
                        covar[i][j] = lma.getCovariance()[i][j];
                    }
                }
                fitParam.setCovar(covar);
                fitParam.setNumObs(numDataPoints);
                // Four free parameters are reported, or three for AF, independent of nPar.
                fitParam.setNumPar(4);
                if (instrument == INSTRUMENT.AF) {
                    fitParam.setNumPar(3);
                }
                fitParam.setRmsResidual(lma.getRobustRMS());

                flushParam.setDBin(parameters[0]);
                flushParam.setDeltaFlush1(parameters[1]);
                flushParam.setTauFlush(parameters[2]);
                flushParam.setTauRecover(parameters[3]);
                flushParam.setMaxbinAc(parameters[4]);
                break;
            // DEFAULT publishes neutral values: zero offsets, both time constants 100, maxbin_ac
            // 12, a zero covariance and no observations.
            case DEFAULT:
                fitParam.setChiSquared(Double.NaN);
                covar = new double[nPar][nPar];
                fitParam.setCovar(covar);
                fitParam.setNumObs(0);
                fitParam.setRmsResidual(Double.NaN);

                flushParam.setDBin(0.0);
                flushParam.setDeltaFlush1(0.0);
                flushParam.setTauFlush(100.0);
                flushParam.setTauRecover(100.0);
                flushParam.setMaxbinAc(12.0);
                break;
            // Any other status, such as FAILED, publishes NaN for every flush parameter and leaves
            // the fit statistics unset.
            default:
                flushParam.setDBin(Double.NaN);
                flushParam.setDeltaFlush1(Double.NaN);
                flushParam.setTauFlush(Double.NaN);
                flushParam.setTauRecover(Double.NaN);
                flushParam.setMaxbinAc(Double.NaN);
                break;
        }

        // The fit parameters are attached in every branch, so callers always receive a status.
        flushParam.setFitParams(fitParam);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public double getModelValue(double flush, double deltaNMinusOne, double delta, double binAc) {
        double result = Double.NaN;
        // invoke runs on every call. For a status other than SUCCEEDED or DEFAULT the result stays
        // NaN.
        invoke();

        if ((status == Status.SUCCEEDED) || (status == Status.DEFAULT)) {
            // The input order matches the xDataPoints columns: flush count, previous delta,
            // t_delta, bin_ac. The parameters array is evaluated directly, not the published
            // flushParam values.
            result = flushAndRecoverFunction.getY(new double[] { flush, deltaNMinusOne, delta, binAc }, parameters);
        }

        return result;
    }

    @Override
    public double[] getModelValueAndError(double flush, double deltaNMinusOne, double delta, double binAc) {
        // Returns the pair NaN, NaN unless the model succeeded or defaulted. Otherwise the error
        // comes from covar and skips fixed parameters through isFixedParameter.
        double[] result = { Double.NaN, Double.NaN };
        invoke();

        if ((status == Status.SUCCEEDED) || (status == Status.DEFAULT)) {
            result = flushAndRecoverFunction
                    .getYWithError(new double[] { flush, deltaNMinusOne, delta, binAc }, parameters, covar, isFixedParameter);
        }

        return result;
    }

    @Override
    protected void prepareCalibrationData() throws GaiaException {

        // determine suitable calibrators
        List<Calibrator> calList = new ArrayList<Calibrator>(calibs.getNuCalibrators().length);

        // Sort calibrator array by sequence
        Calibrator[] calsSortedBySequence = calibs.getNuCalibrators();
        // The array returned by getNuCalibrators is sorted in place and then scanned in that
        // order.
        sortCalibrators(calsSortedBySequence);

        // With no common baseline, a zeroed two-element array stands in, so the offset reduces to
        // signal minus prescan. For example, signal 1000, prescan 990 and baseline 4 give an
        // offset of 6.
        for (Calibrator cal : calsSortedBySequence) {
            // subtract the common baseline
            double[] commonBaseline = commonBaselineParam.isEmpty() ? new double[2] : BiasNonUniformityModel02Utils.calculateModel02CommonBaseline(commonBaselineParam.get(0).getCoeffs(),
                    cal.getBinningAc(), commonBaselineParam.get(0).getFitParams().getCovar());

            // This is the per-calibrator noise. For example, a typical noise of 8 ADU with 4
            // samples gives an rms of 4.
            double rms =
                    BiasNonUniformityUtils.getTypicalNoiseTotalAdu(instrument, modeFlag) / Math.sqrt(cal.getNSamples());

            double prescan = getPrescanLevel(cal);
            double offset = cal.getSignal() - prescan - commonBaseline[0];
            // K_SIGMA is 1e10, so with an rms of 4 the bound is 4e10. Selection then depends
            // mostly on isMeasurementLevelValid.
            if ((offset < K_SIGMA * rms) && isMeasurementLevelValid(offset)) {
                calList.add(cal);
            }
        }

        // if failed to get any calibrators at all then complain and return
        if (calList.size() == 0) {
            // With no usable calibrators the data arrays are left unbuilt and only the status
            // records the failure.
            logger.warn("Flush model fit failed due to no calibrating data.");
            status = Status.FAILED;
        } else {

            if (logger.isTraceEnabled()) {
                logger.trace("Initial calibrator list reduced from " + calibs.getNuCalibrators().length + " to " + calList.size());
            }

            // accumulateLMAdata fills the inherited deltas, nFlushes, deltasNMinusOne, tDeltas,
            // binAc and variances lists. Their size, taken from deltas, sets numDataPoints.
            accumulateLMAdata(calList, 0.0, 0.0);

            numDataPoints = deltas.size();

            if (logger.isTraceEnabled()) {
                logger.trace("Final number of calibration points kept: " + numDataPoints);
            }

            // Each point becomes one y value, one four-column x row and a weight of 1/variance. A
            // zero variance would give an infinite weight.
            yDataPoints = new double[numDataPoints];
            weights = new double[numDataPoints];
            xDataPoints = new double[numDataPoints][4];
            for (int i = 0; i < numDataPoints; i++) {
                yDataPoints[i] = deltas.get(i);
                xDataPoints[i][0] = nFlushes.get(i);
                xDataPoints[i][1] = deltasNMinusOne.get(i);
                xDataPoints[i][2] = tDeltas.get(i);
                xDataPoints[i][3] = binAc.get(i);
                weights[i] = 1.0 / variances.get(i);
            }
        }

    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected double getGlitchModelOffset(int calibGlitchNumber, double tDelta, double binAc, double sampleNumberAfterGlitch) {
        // The glitch parameters are unpacked only on the first call, one row per entry in
        // glitchParam iteration order. Later calls reuse the cached rows, and calibGlitchNumber
        // must be a valid row index.
        if (gParArray == null) {// unravel the parameters
            gParArray = new double[glitchParam.size()][7];
            int gIdx = 0;
            for (GlitchParam02 gPar : glitchParam) {
                gParArray[gIdx][0] = gPar.getDeltaGlitch0();
                gParArray[gIdx][1] = gPar.getDeltaGlitch1();
                gParArray[gIdx][2] = gPar.getDeltaGlitchLim();
                gParArray[gIdx][3] = gPar.getKGlitch();
                gParArray[gIdx][4] = gPar.getEBin();
                gParArray[gIdx][5] = gPar.getMaxbinAc();
                gParArray[gIdx][6] = gPar.getTauRecover();
                gIdx++;

            }
        }

        // xGlitch is a single shared buffer that is overwritten on each call before being passed
        // to the glitch function.
        xGlitch[0] = tDelta; // t_delta
        xGlitch[1] = binAc; // bin_ac
        xGlitch[2] = sampleNumberAfterGlitch; // sample number after the glitch

        // We call GlitchFunction02
        return glitchFunction.getY(xGlitch, gParArray[calibGlitchNumber]);
    }

}
