/*
 * Builds the starting parameter arrays for a glitch model and a flush model from configuration
 * properties that are looked up separately for each instrument. Each method forms property names
 * from a model prefix plus the instrument, reads every defined value, and falls back to a fixed
 * default for any that is missing. Results go into fixed-length arrays whose slot order the caller
 * relies on. The maxBin slot is always chosen from the instrument, never read from properties.
 */
package gaia.cu5.caltools.biasnonuniformity.params;

import gaia.cu1.tools.satellite.definitions.INSTRUMENT;
import gaia.cu1.tools.util.props.PropertyLoader;

public class BiasNonUniformityParams {

    public static double[] getGlitchInitParams(INSTRUMENT inst) {

        // The instrument's string form ends the prefix, so each instrument reads its own set of
        // keys.
        String generalKey = "gaia.cu5.caltools.biasnonuniformity.algo.model02.GlitchModel02." + inst;

        String delta_glitch_0 = generalKey + ".delta_glitch_0";
        String delta_glitch_1 = generalKey + ".delta_glitch_1";
        String delta_glitch_lim = generalKey + ".delta_glitch_lim";
        String k_glitch = generalKey + ".k_glitch";
        String e_bin = generalKey + ".e_bin";
        String tau_rec = generalKey + ".tau_rec";

        // Seven slots: indices 0 to 4 come from properties, 5 holds maxBin and 6 holds tau_rec.
        // Callers read values by index, so the order must not change.
        double[] initParams = new double[7];
        initParams[0] = PropertyLoader.isDefined(delta_glitch_0) ? PropertyLoader.getPropertyAsDouble(delta_glitch_0)
                : 0.;
        initParams[1] = PropertyLoader.isDefined(delta_glitch_1) ? PropertyLoader.getPropertyAsDouble(delta_glitch_1)
                : 0.;

        initParams[2] = PropertyLoader.isDefined(delta_glitch_lim) ? PropertyLoader.getPropertyAsDouble(delta_glitch_lim)
                : 0.;

        // k_glitch
        initParams[3] = PropertyLoader.isDefined(k_glitch) ? PropertyLoader.getPropertyAsDouble(k_glitch) : 1.;

        // e_bin
        initParams[4] = PropertyLoader.isDefined(e_bin) ? PropertyLoader.getPropertyAsDouble(e_bin) : 0.;

        double maxBin;
        // SM1 and SM2 get 2, RVS gets 10, and any other instrument gets 12.
        if ((inst == INSTRUMENT.SM1) || (inst == INSTRUMENT.SM2)) {
            maxBin = 2.;
        } else if (inst == INSTRUMENT.RVS) {
            maxBin = 10.;
        } else {
            maxBin = 12.;
        }
        initParams[5] = maxBin;

        // Falls back to 100 when tau_rec is undefined.
        initParams[6] = PropertyLoader.isDefined(tau_rec) ? PropertyLoader.getPropertyAsDouble(tau_rec) : 100.;

        return initParams;
    }

    public static double[] getFlushInitParams(INSTRUMENT inst) {

        String generalKey = "gaia.cu5.caltools.biasnonuniformity.algo.model02.FlushModel02." + inst;

        String d_bin = generalKey + ".d_bin";
        String delta_flush_1 = generalKey + ".delta_flush_1";
        String tau_flush = generalKey + ".tau_flush";
        String tau_rec = generalKey + ".tau_rec";

        // Five slots: indices 0 and 1 default to 0, the two tau values at 2 and 3 default to 100,
        // and 4 holds maxBin.
        double[] initParams = new double[5];
        initParams[0] = PropertyLoader.isDefined(d_bin) ? PropertyLoader.getPropertyAsDouble(d_bin) : 0.;
        initParams[1] = PropertyLoader.isDefined(delta_flush_1) ? PropertyLoader.getPropertyAsDouble(delta_flush_1)
                : 0.;
        initParams[2] = PropertyLoader.isDefined(tau_flush) ? PropertyLoader.getPropertyAsDouble(tau_flush) : 100.;
        initParams[3] = PropertyLoader.isDefined(tau_rec) ? PropertyLoader.getPropertyAsDouble(tau_rec) : 100.;

        // Uses the same per-instrument maxBin rule as the glitch parameters.
        double maxBin;
        if ((inst == INSTRUMENT.SM1) || (inst == INSTRUMENT.SM2)) {
            maxBin = 2.;
        } else if (inst == INSTRUMENT.RVS) {
            maxBin = 10.;
        } else {
            maxBin = 12.;
        }
        initParams[4] = maxBin;

        return initParams;
    }

}
