package gaia.cu5.caltools.biasnonuniformity.algo.model03;

import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.CommonBaselineParam02;
import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.FlushParam02;
import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.GlitchParam02;
import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.IntraTdiPhaseAnomalyParam03;
import gaia.cu5.caltools.biasnonuniformity.algo.ItpaLutGenerator;
import gaia.cu5.caltools.biasnonuniformity.util.BiasNonUniformityModel03CloneUtils;

/**
 * Abstract class which will reunite all code that is needed to generate the Look Up Table for the Intra TDI Phase Anomaly
 * Step.
 * 
 */
public abstract class ItpaLutGenerator03 extends
        ItpaLutGenerator<CommonBaselineParam02, FlushParam02, GlitchParam02, IntraTdiPhaseAnomalyParam03> {

    /**
     * Constructor
     */
    public ItpaLutGenerator03() {
        // The "03" version string selects the model 03 handling in the base generator, while the
        // flush, glitch and baseline parameters stay at model 02.
        super("03");
    }

    /**
     * Creates a deep copy of this model's parameters
     * 
     * @return A clone of this model's parameters
     */
    @Override
    public IntraTdiPhaseAnomalyParam03 getDeepCopyOfItpaLutParameter() {
        // A deep copy prevents callers from changing the look-up table parameters held by this
        // generator.
        return BiasNonUniformityModel03CloneUtils.deepCopy(itpaLutParameter);
    }

}
