package gaia.cu5.caltools.biasnonuniformity.algoimpl.model02;

import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.Calibrator;
import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.FitParam;
import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.Status;
import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dmimpl.CommonBaselineParam02Impl;
import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dmimpl.FitParamImpl;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.exception.GaiaInvalidDataException;
import gaia.cu1.tools.numeric.mask.GMask;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu1.tools.satellite.definitions.INSTRUMENT;
import gaia.cu1.tools.util.props.PropertyLoader;
import gaia.cu5.caltools.biasnonuniformity.algo.model02.CommonBaselineModel02;
import gaia.cu5.caltools.biasnonuniformity.util.BiasNonUniformityModel02Utils;
import gaia.cu5.caltools.biasnonuniformity.util.BiasNonUniformityUtils;
import gaia.cu5.caltools.numeric.robustls.algo.RobustFit;
import gaia.cu5.caltools.numeric.robustls.algoimpl.RobustFitImpl;
import gaia.cu5.caltools.util.ArrayUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * Implements {@link CommonBaselineModel02} using {@link RobustFit}.
 * </p>
 * 
 * @see CommonBaselineModel02
 */
public final class CommonBaselineModel02Impl extends CommonBaselineModel02 {
    /** Algorithm version number. */
    private static final String ALGO_VERSION = "1.0.0";

    /** Independent variable array for the fit. */
    private List<Double> xData;

    /** Dependent variable array for the fit. */
    private List<Double> yData;

    /** Y-data RMS. */
    private List<Double> yRmses;

    /** Fitting method. */
    private RobustFit rbf;
    
    /** Order of Common Baseline fit. */
    private int orderOfFit;

    /**
     * Initialise all parameters.
     */
    @Override
    protected void init() {
        // Runs first so the fields set below replace whatever defaults the base init assigned.
        super.init();
        algorithmVersion = ALGO_VERSION;
        commonBaselineParam = new CommonBaselineParam02Impl();
        rbf = new RobustFitImpl();
        xData = new ArrayList<Double>();
        yData = new ArrayList<Double>();
        yRmses = new ArrayList<Double>();
        // The property key is this class's fully qualified name plus ".orderOfFit".
        // fitCommonBaseline may later drop it to 0 for SM devices and the AF1 strip.
        orderOfFit = PropertyLoader.getPropertyAsInt(getClass().getName() + ".orderOfFit");
    }

    /**
     * <p>
     * 
     * <pre>
     * <b>Inputs:</b>
     *   - prescan
     *   - readout cycle
     *   - calibration level and error
     *   - exposure detail
     *   
     * <b>Implementation:</b>
     *   - check if there is enough data
     *   - calculate the prescan level of each suitable calibrator
     *   - set up the robust estimator of the common baseline
     *   - fit common baseline
     *   
     * <b>Outputs:</b>
     *   - common baseline parameters
     *   
     * <b>Failures:</b>
     *   - set the status to FAILED
     * </pre>
     * 
     * </p>
     */
    @Override
    public void invoke() {
        // Only a READY model fits. Repeat calls after a fit return at once, so getModelValue can
        // call invoke every time without refitting.
        if (status != Status.READY) {
            logger.warn("Algo was asked to invoke even though it was not ready!!");
            return;
        }

        try {
            fitCommonBaseline();
        } catch (GaiaException e) {
            logger.error(" - failed to instantiate fit common baseline:");
            logger.error(e.getMessage());
            status = Status.FAILED;
        }

        // Runs on both success and failure so the coefficients always reflect the final status.
        // After a failure they are filled with NaN.
        setAlgorithmFields();

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public double getModelValue(double binAc) {
        double result = Double.NaN;
        // Triggers the fit on first use. On later calls status is no longer READY, so invoke
        // returns without refitting.
        invoke();

        if (status == Status.SUCCEEDED || status == Status.DEFAULT) {
            final double[] coeffs = getCommonBaselineParam().getCoeffs();
            // A null covariance asks for the value only. Element 0 of the result is the model
            // value.
            final double[] value = BiasNonUniformityModel02Utils.calculateModel02CommonBaseline(coeffs, binAc, null);
            result = value[0];
        }

        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public double[] getModelValueAndError(double binAc) {
        invoke();

        double[] result;

        if (status == Status.SUCCEEDED || status == Status.DEFAULT) {
            // With the covariance supplied, the result holds the value and its propagated error.
            result = BiasNonUniformityModel02Utils.calculateModel02CommonBaseline(getCommonBaselineParam().getCoeffs(), binAc, getCommonBaselineParam()
                    .getFitParams().getCovar());
        } else {
            result = new double[] { Double.NaN, Double.NaN };
        }

        return result;
    }

    /**
     * Sets all the algorithm fields.
     */
    @Override
    protected void setAlgorithmFields() {

        FitParam fitParam = new FitParamImpl();
        fitParam.setStatus(status);
        commonBaselineParam.setModelId(modelId);
        double chi2nu;
        switch (status) {

            case SUCCEEDED:

                // initialize the covariance matrix
                covar = new double[orderOfFit + 1][orderOfFit + 1];

                // the default is 1.0 for the case when rmsResidual was derived from a robust estimate
                double rmsScale2 = 1.0;
                try {
                    double std = rbf.getStd();
                    rmsScale2 = std * std;
                } catch (GaiaInvalidDataException e) {
                    logger.warn(e.toString());
                }

                // retrieve the squared reduced chi2
                try {
                    // the RobustFit function computes the chi2 based on weights=1/rms^2, hence the error scaling
                    // correction below
                    chi2nu = rbf.getReducedChi2();
                } catch (GaiaInvalidDataException e) {
                    chi2nu = Double.NaN;
                }
                // Degrees of freedom are the points the robust fit kept minus the (orderOfFit + 1)
                // coefficients. For example, 502 kept points with order 1 give dof 500.
                double dof = rbf.getFinalNumDataPoints() - (orderOfFit + 1);
                chiSquared = chi2nu * dof;

                if (unitWeightErrors) {
                    // the RobustFit function computes the chi2 based on weights=1/rms^2, where rms has thesame
                    // length units as y. So if y is in LSB then a chi^2=2400 with 500 dof translates to an
                    // average of the sliding window rms of 2.2 LSB not 1.0 LSB! As a consequence, the stdev
                    // (rmsScale2) returned by RobustFit should be scaled *back* to 1.0 when there were no
                    // errors on data points.
                    double rms = rbf.getRms();
                    // With unit weights the squared RMS becomes the error scale that the
                    // covariance is multiplied by below.
                    rmsScale2 = rms * rms;

                    // Dividing chi-squared by RMS squared rescales it to LSB-unit errors. For
                    // example, 2400 / 2.2² ≈ 496 over 500 dof.
                    chiSquared /= rmsScale2;
                }

                fitParam.setChiSquared(chiSquared);

                // obtain the covariance matrix (no chi^2 scaling needed here either)
                double[][] tempCovar = rbf.getSquareCov();
                for (int i = 0; i <= orderOfFit; i++) {
                    for (int j = 0; j <= orderOfFit; j++) {
                        // The robust fit's covariance is scaled by rmsScale2. Outside unit
                        // weighting that is the square of the fit's std, or 1.0 if getStd threw.
                        covar[i][j] = tempCovar[i][j] * rmsScale2;
                    }
                }

                fitParam.setCovar(covar);
                fitParam.setNumObs(numObs);
                fitParam.setNumPar(orderOfFit + 1);
                fitParam.setRmsResidual(rmsResidual);

                commonBaselineParam.setCoeffs(rbf.getFitPars());
                break;

            case DEFAULT:
                // DEFAULT yields an all-zero polynomial, so the model value is 0 at every binning.
                commonBaselineParam.setCoeffs(new double[orderOfFit + 1]);
                break;

            default:
                // Any other status, FAILED included, stores NaN coefficients so that downstream
                // use of them stays NaN.
                double[] coeffs = ArrayUtil.fillArray(orderOfFit + 1, Double.NaN);
                commonBaselineParam.setCoeffs(coeffs);
                break;
        }

        commonBaselineParam.setFitParams(fitParam);
     
    }

    /**
     * Actual fit to the common baseline.
     * 
     * @throws GaiaException
     */
    private void fitCommonBaseline() throws GaiaException {

        // When dataIsEnough rejects the batch, the method returns with status untouched, and the
        // fit never runs.
        int oldNum = calibs.getNuCalibrators().length;
        if (!dataIsEnough(oldNum)) {
            return;
        }

        double calRms =
                BiasNonUniformityUtils.getTypicalNoiseTotalAdu(instrument, modeFlag);
                // determine the mask of non-suitable calibrators
                GMask mask = maskOfUnsuitableCalibrators();

                // go through the calibrators, and only use those that are suitable
                double typicalRms = 0.0;
                for (int i = 0; i < sortedCalibrators.length; i++) {
                    Calibrator cal = sortedCalibrators[i];
                    // Masked calibrators are skipped entirely. They add nothing to the data lists
                    // or to typicalRms.
                    if (!mask.isMasked(i)) {

                        double prescanAdu = getPrescanLevel(cal);
                        double biasRms2 = avPrescanAduError * avPrescanAduError;

                        // The y value is the calibrator signal with its prescan level removed.
                        yData.add(cal.getSignal() - prescanAdu);
                        // The x value is the AC binning shifted by one, so binning 1 maps to x =
                        // 0, and the constant term is the value at unbinned AC.
                        xData.add(cal.getBinningAc() - 1.0);

                        // The per-sample noise variance is divided by the sample count, so a
                        // calibrator with 4 samples contributes a quarter of calRms².
                        double calRms2 = calRms * calRms / cal.getNSamples();
                        double rms2 = biasRms2 + calRms2;

                        if (unitWeightErrors) {
                            yRmses.add(1.0);
                        } else {
                            yRmses.add(Math.sqrt(rms2));
                        }
                        // typicalRms sums the unscaled errors even under unit weighting. It is
                        // divided by numObs only in the trace output.
                        typicalRms += Math.sqrt(rms2);
                    }
                }
        // The reset clears any previous state in the shared RobustFit before the new data lists
        // are set.
        rbf.reset();
        
        // provide the robust estimator with all the data points
        rbf.setAllXdata(xData);
        rbf.setAllYdata(yData);
        rbf.setAllYrmses(yRmses);
        rbf.setIntervals(1);
        if (unitWeightErrors) {
            logger.info("Unit weighting the least squares robust fit.");
        }

        // SM devices and the AF1 strip are fitted with a constant only
        if (instrument == INSTRUMENT.SM1 || instrument == INSTRUMENT.SM2 || calibs.getCcdStrip() == CCD_STRIP.AF1.getCcdStripNumber()) {
            // This overwrites the field itself, so setAlgorithmFields and later calls also use
            // order 0 and a 1×1 covariance.
            orderOfFit = 0;
        }

        // set the desired fit order
        rbf.setOrder(orderOfFit);

        // invoke robust fit
        rbf.invoke();
        // This point is reached only if rbf.invoke did not throw. A thrown GaiaException makes
        // invoke mark the model FAILED.
        status = Status.SUCCEEDED;

        numObs = rbf.getFinalNumDataPoints();

        // compute typical rms error on a measurement
        rmsResidual = rbf.getRms();

        double rmsScale2 = 1.0;
        if (unitWeightErrors) {
            // Matches the chi-squared rescaling in setAlgorithmFields so the traced reduced
            // chi-squared is in LSB units.
            rmsScale2 = rmsResidual * rmsResidual;
        }

        // log some debug info
        if (logger.isTraceEnabled()) {
            logger.trace("Common baseline fit results:");

            if (orderOfFit == 1) {
                logger.trace("Delta_AC_1: " + rbf.getFitPars()[1]);
                logger.trace("m_AC:       " + rbf.getFitPars()[0]);
            }
            if (orderOfFit == 0) {
                logger.trace("Delta_AC: " + rbf.getFitPars()[0]);
            }
            logger.trace("RMS:        " + rmsResidual);
            logger.trace("Reduced chi-squared: " + rbf.getReducedChi2() / rmsScale2);
            logger.trace("Mean RMS error on a measurement [LSB]: " + typicalRms / numObs);
        }

    }

}
