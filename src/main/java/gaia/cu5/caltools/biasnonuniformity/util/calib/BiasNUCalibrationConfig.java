/*
 * Copies per-instrument starting values from BiasNonUniformityParams into a WrapperModel03. First
 * it sets the flush init parameters for SM1, SM2, AF, BP, RP and RVS, then the glitch init
 * parameters for the same six. The class holds no state, and this method touches no other
 * INSTRUMENT value.
 */
package gaia.cu5.caltools.biasnonuniformity.util.calib;

import gaia.cu1.tools.satellite.definitions.INSTRUMENT;
import gaia.cu5.caltools.biasnonuniformity.params.BiasNonUniformityParams;
import gaia.cu5.caltools.biasnonuniformity.wrapper.model03.WrapperModel03;

/**
 * Configuration class for the bias non-uniformity calibration.
 */
public class BiasNUCalibrationConfig {

    /**
     * Initialize wrapper with init parameters.
     * @param wrapper The wrapper whose flush and glitch init parameters are set.
     */
    public void setWrapperInitParameters(WrapperModel03<?> wrapper) {

        //set flush and glitch parameters for all instruments
        wrapper.setFlushInitParams(INSTRUMENT.SM1, BiasNonUniformityParams.getFlushInitParams(INSTRUMENT.SM1));
        wrapper.setFlushInitParams(INSTRUMENT.SM2, BiasNonUniformityParams.getFlushInitParams(INSTRUMENT.SM2));
        wrapper.setFlushInitParams(INSTRUMENT.AF, BiasNonUniformityParams.getFlushInitParams(INSTRUMENT.AF));
        wrapper.setFlushInitParams(INSTRUMENT.BP, BiasNonUniformityParams.getFlushInitParams(INSTRUMENT.BP));
        wrapper.setFlushInitParams(INSTRUMENT.RP, BiasNonUniformityParams.getFlushInitParams(INSTRUMENT.RP));
        wrapper.setFlushInitParams(INSTRUMENT.RVS, BiasNonUniformityParams.getFlushInitParams(INSTRUMENT.RVS));
        // The glitch setters follow the same six instruments in the same order. Each setter must
        // receive the value fetched for its own instrument, or one instrument would get another's
        // parameters.
        wrapper.setGlitchInitParams(INSTRUMENT.SM1, BiasNonUniformityParams.getGlitchInitParams(INSTRUMENT.SM1));
        wrapper.setGlitchInitParams(INSTRUMENT.SM2, BiasNonUniformityParams.getGlitchInitParams(INSTRUMENT.SM2));
        wrapper.setGlitchInitParams(INSTRUMENT.AF, BiasNonUniformityParams.getGlitchInitParams(INSTRUMENT.AF));
        wrapper.setGlitchInitParams(INSTRUMENT.BP, BiasNonUniformityParams.getGlitchInitParams(INSTRUMENT.BP));
        wrapper.setGlitchInitParams(INSTRUMENT.RP, BiasNonUniformityParams.getGlitchInitParams(INSTRUMENT.RP));
        wrapper.setGlitchInitParams(INSTRUMENT.RVS, BiasNonUniformityParams.getGlitchInitParams(INSTRUMENT.RVS));

    }
}
