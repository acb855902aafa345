package gaia.cu5.caltools.biasnonuniformity.algo.model02;

import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.CommonBaselineParam02;
import gaia.cu5.caltools.biasnonuniformity.algo.CommonBaselineModel;
import gaia.cu5.caltools.biasnonuniformity.util.BiasNonUniformityModel02CloneUtils;

/**
 * Class for the CommonBaseLine TDI fitting (for model 02)
 */
public abstract class CommonBaselineModel02 extends CommonBaselineModel<CommonBaselineParam02> {

    /**
     * Constructor for CommonBaselineModel02
     */
    public CommonBaselineModel02() {
        // The "02" version string and modelId 2 must agree; both identify model 02 to the base
        // class.
        super("02");
        modelId = 2;
    }

    /**
     * Returns the value of the common baseline model
     * 
     * @param ebin
     *            E-sample binning
     * @return model value
     */
    public abstract double getModelValue(double ebin);

    /**
     * Returns an array of the value of the common baseline model and its model error {height, modelError}
     * 
     * @param ebin
     *            E-sample binning
     * @return model value and its error
     */
    public abstract double[] getModelValueAndError(double ebin);

    /**
     * Deep copy of the common baseline parameters for Model-02
     * 
     * @return deep copy of the common baseline parameters
     */
    @Override
    public CommonBaselineParam02 getDeepCopyOfCommonBaselineParam() {
        // A deep copy lets callers modify the returned parameters without affecting the fitted
        // state.
        return BiasNonUniformityModel02CloneUtils.deepCopy(commonBaselineParam);
    }

}
