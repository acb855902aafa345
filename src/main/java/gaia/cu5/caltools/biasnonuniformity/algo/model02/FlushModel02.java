package gaia.cu5.caltools.biasnonuniformity.algo.model02;

import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.CommonBaselineParam02;
import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.FlushParam02;
import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.GlitchParam02;
import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.Status;
import gaia.cu1.tools.satellite.definitions.INSTRUMENT;
import gaia.cu5.caltools.biasnonuniformity.algo.FlushModel;
import gaia.cu5.caltools.biasnonuniformity.util.BiasNonUniformityModel02CloneUtils;

/**
 * Abstract class for the flush TDI fitting for the model-02
 */
public abstract class FlushModel02 extends FlushModel<FlushParam02, GlitchParam02, CommonBaselineParam02> {

    private static final double MINIMUM_TAU_REC = 100.0;

    /* Constructor for this flush model */
    public FlushModel02() {
        super("02");
        modelId = 2;
    }

    /**
     * Gets a deep copy of the parameters in {@link #flushParam}.
     * 
     * @return deep copy of the Flush-model parameters from the TDI
     */
    @Override
    public FlushParam02 getDeepCopyOfFlushParam() {
        return BiasNonUniformityModel02CloneUtils.deepCopy(this.flushParam);
    }

    /**
     * Sets the initial model-version-dependent parameters.
     * 
     * @param initParams
     *            Array with the initial parameters
     */
    public void setInitialModelParams(double[] initParams) {
        // The parameters array must be at least as long as initParams; isFixedParameter is sized
        // to initParams, so indices 0, 3 and 4 need at least 5 entries.
        System.arraycopy(initParams, 0, parameters, 0, initParams.length);
        /** Array with the fixed parameters during the fitting */
        isFixedParameter = new boolean[initParams.length];
        // Fix deltaT_flush
        isFixedParameter[4] = true;

        // Only for AF, tau (index 3) and ebin (index 0) come from the glitches already fitted and
        // are then held fixed. This relies on glitchParam being filled before this call.
        if (instrument == INSTRUMENT.AF) {
            // At this point we know fitted glitch-tau recover
            parameters[3] = this.getAverageTauRecFromGlitches(initParams[3]);
            isFixedParameter[3] = true; // tau

            // and fitted glitch-eBins
            parameters[0] = this.getAverageEbinFromGlitches(initParams[0]);
            isFixedParameter[0] = true; // ebin
        }
    }

    /**
     * Get the average tau recovery from the fitted glitches.
     * 
     * @return tau_recovery avg of the fitted glitches
     */
    private double getAverageTauRecFromGlitches(final double tauRecDefault) {
        // Only glitches with a positive glitch number are counted, whatever their fit status.
        double result = 0;
        int n = 0;

        // Sum the tau recovery of the fitted glitches
        for (GlitchParam02 gp : glitchParam) {
            if (gp.getGlitchNumber() > 0) {
                n++;
                result += gp.getTauRecover();
            }
        }

        if (n > 0) {
            // average
            result = result / n;
            // and apply minimum tau_rec
            result = Math.max(result, MINIMUM_TAU_REC); 
        } else {
            // no value provided, we will use default
            result = tauRecDefault; 
        }

        return result;
    }

    /**
     * Get the average e-bin from the successfully fitted glitches.
     * 
     * @return e-bin avg of the fitted glitches
     */
    private double getAverageEbinFromGlitches(final double eBinDefault) {
        double result = 0;
        int n = 0;

        // Sum the e-bins of the successfully fitted glitches
        for (GlitchParam02 gp : glitchParam) {
            // Unlike the tau average, glitches whose fit FAILED or stayed UNDEFINED are excluded
            // here.
            if (gp.getGlitchNumber() > 0 && gp.getFitParams().getStatus() != Status.FAILED
                    && gp.getFitParams().getStatus() != Status.UNDEFINED) {
                n++;
                result += gp.getEBin();
            }
        }
        if (n > 0) {
            // average
            result = result / n;
        } else {
            // no value provided, we will use default
            result = eBinDefault; 
        }

        return result;
    }

    /**
     * (Model-02 dependent) Returns the height of the TDI fitted model.
     * 
     * @param eBin
     *            E-sample binning
     * @param acBinning
     *            AC binning
     * @param tDelta
     *            Time from the flushing
     * @param tauRecover
     *            Recovery time constant
     * @return The model value
     */
    public abstract double getModelValue(double eBin, double acBinning, double tDelta, double tauRecover);

    /**
     * Returns an array of the height of the TDI fitted model and its model error.
     * 
     * @param eBin
     *            E-sample binning
     * @param acBinning
     *            AC binning
     * @param tDelta
     *            Time from the flushing
     * @param tauRecover
     *            Recovery time constant
     * @return The model value and the error
     */
    public abstract double[] getModelValueAndError(double eBin, double acBinning, double tDelta, double tauRecover);

    /**
     * Sets {@link #deltaGlitchLim} from the given glitch
     * 
     * @param lastGlitch
     *            the index number of the array list {@link #glitchParam} of the last glitch
     */
    @Override
    protected void setDeltaGlitchLimForLastGlitch(int lastGlitch) {
        final Object glitchParamObj = this.glitchParam.get(lastGlitch);

        // Entries that are not GlitchParam02 are skipped, and deltaGlitchLim keeps its previous
        // value.
        if (glitchParamObj instanceof GlitchParam02) {
            GlitchParam02 castedGlitchParam = (GlitchParam02) glitchParamObj;
            this.deltaGlitchLim = castedGlitchParam.getDeltaGlitchLim();
        }
    }

}
