package gaia.cu5.caltools.biasnonuniformity.algo.model02;

import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.CommonBaselineParam02;
import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.FlushParam02;
import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.GlitchParam02;
import gaia.cu1.tools.satellite.definitions.INSTRUMENT;
import gaia.cu5.caltools.biasnonuniformity.algo.GlitchModel;
import gaia.cu5.caltools.biasnonuniformity.function.model02.GlitchFunction02;
import gaia.cu5.caltools.biasnonuniformity.util.BiasNonUniformityModel02CloneUtils;
import gaia.cu5.caltools.util.Accumulator;

/**
 * Abstract class for the glitch fitting algorithms for model 02
 */
public abstract class GlitchModel02 extends GlitchModel<FlushParam02, GlitchParam02, CommonBaselineParam02> {

    /** Handler for the Glitch Function 02 */
    protected GlitchFunction02 glitchFunction;
    /** DeltaT accumulator */
    protected Accumulator tDeltas;
    /** ACBinning accumulator */
    protected Accumulator acBinnings;
    /** Data points used for the glitch fitting */
    protected double[][] xDataPoints;
    /** Data points used for the glitch fitting and outlying data points */
    protected double[][] xDataPointsOutlying;
    /** Y values used for the glitch fitting */
    protected double[] yDataPoints;
    /** Y values used for the glitch fitting and outlying data points */
    protected double[] yDataPointsOutlying;

    /*
     * Constructor
     */
    public GlitchModel02() {
        super("02");
        modelId = 2;
    }

    @Override
    public GlitchParam02 getDeepCopyOfGlitchParam() {
        return BiasNonUniformityModel02CloneUtils.deepCopy(glitchParam);
    }

    public void setInitialModelParams(double[] initParams) {
        // Parameters are expected to hold exactly 7 entries here, because isFixedParameter is
        // fixed at size 7 and index 6 is written directly.
        System.arraycopy(initParams, 0, parameters, 0, initParams.length);
        /** Array with the fixed parameters during the fitting */
        isFixedParameter = new boolean[7];
        // Fix ebin_c_0
        isFixedParameter[5] = true;

        // For glitch number 0 outside SM, the glitch terms are set to neutral values (zero
        // heights, tau 1, gain 100) and frozen. Only dT_0 (index 2) stays free among the first
        // five entries.
        if (glitchNumber == 0 && !ccdStrip.isSm()) {
            parameters[0] = 0.0; // ebin_0
            parameters[1] = 0.0; // ebinGlitch
            parameters[2] = 0.0; // dT_0
            parameters[3] = 1.0; // tau
            parameters[4] = 0.0; // ac_binning
            parameters[6] = 100; // gain

            // Fix ebin, eBinGlitch, tau, ac_binning and gain
            isFixedParameter[0] = true;
            isFixedParameter[1] = true;
            isFixedParameter[3] = true;
            isFixedParameter[4] = true;
            isFixedParameter[6] = true;
        }
        // fix ac_binning for SM1/SM2
        if (instrument == INSTRUMENT.SM1 || instrument == INSTRUMENT.SM2) {
            parameters[4] = 0.0;
            isFixedParameter[4] = true;
        }
        // The snapshot is taken after the overrides above, so it records the values that are
        // actually used to start the fit.
        initialParametersGiven = new double[parameters.length];
        System.arraycopy(parameters, 0, initialParametersGiven, 0, parameters.length);
    }

    /**
     * Returns the height of the nth glitch at the given time and AC binning
     * 
     * @param tDelta
     *            Time from the flushing
     * @param acBinning
     *            AC binning
     * @param glitchIndex
     *            Glitch number of processed sequence. Starts from 0 to glitchNumber
     * @return The model value
     */
    public abstract double getModelValue(double tDelta, double acBinning, int glitchIndex);

    /**
     * Returns an array of the height of the nth glitch and its model error {height, modelError}.
     * 
     * @param deltaT
     *            Time from the flushing
     * @param acBinning
     *            AC binning
     * @param glitchIndex
     *            Glitch number of processed sequence. Starts from 0 to glitchNumber
     * @return The model value and the error
     */
    public abstract double[] getModelValueAndError(double deltaT, double acBinning, int glitchIndex);

}
