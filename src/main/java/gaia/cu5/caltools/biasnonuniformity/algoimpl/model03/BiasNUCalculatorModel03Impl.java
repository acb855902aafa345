/*
 * Evaluates the bias non-uniformity model 03 for one device described by a DeviceParam03. The
 * setUp methods copy the device parameters into inherited arrays: common-baseline coefficients,
 * one seven-value row per glitch, five flush values and the ITPA lookup tables. The calculate
 * methods then evaluate the model-02 glitch and flush-and-recover functions on those arrays. Each
 * calculation returns a two-element array of value and error; the error is filled only when
 * computeErrors is set, using the fit covariance read directly from devicePar. The setUp methods
 * must run before the calculations that read their fields. Only the first common-baseline entry
 * and the first flush entry are used.
 */
package gaia.cu5.caltools.biasnonuniformity.algoimpl.model03;

import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.DeviceParam03;
import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.GlitchParam02;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu1.tools.satellite.definitions.INSTRUMENT;
import gaia.cu5.caltools.biasnonuniformity.algoimpl.BiasNUCalculatorImpl;
import gaia.cu5.caltools.biasnonuniformity.function.model02.FlushAndRecoverFunction02;
import gaia.cu5.caltools.biasnonuniformity.function.model02.GlitchFunction02;
import gaia.cu5.caltools.biasnonuniformity.util.BiasNonUniformityModel02Utils;
import gaia.cu5.caltools.biasnonuniformity.util.BiasNonUniformityUtils;

public class BiasNUCalculatorModel03Impl extends BiasNUCalculatorImpl<DeviceParam03> {

    /**
     * Returns the algorithm version.
     * 
     * @return the algorithm version specific to this Model 03 implementation
     */
    @Override
    public String getAlgorithmVersion() {
        return "3.0.0";
    }

    @Override
    public double[][] getCommonBaselineCovariance() {
        // Covariance comes from the first common-baseline entry only, the same entry whose
        // coefficients setUpCommonBaselines copies.
        return devicePar.getCommonBaseline()[0].getFitParams().getCovar();
    }

    @Override
    public void setUpCommonBaselines() {
        commonBaselineCoeffs = devicePar.getCommonBaseline()[0].getCoeffs();
    }

    @Override
    public double[] getCommonBaselineAndError(double[] cbCoeffs, byte acBinning,
        double[][] cbCovar) {

        // Uses the commonBaselineCoeffs field filled by setUpCommonBaselines, so that method must
        // run first.
        return BiasNonUniformityModel02Utils.calculateModel02CommonBaseline(
            commonBaselineCoeffs, acBinning, cbCovar);
    }

    @Override
    public void setUpGlitches() {
        // Rows are filled in the order of devicePar.getGlitches(), so row i pairs with glitch i's
        // covariance in calculateGlitch.
        numberOfGlitches = devicePar.getGlitches().length;
        glitchFunction = new GlitchFunction02();
        glitchCoeffs = new double[numberOfGlitches][7];
        int glitchNum = 0;
        for (GlitchParam02 gPar : devicePar.getGlitches()) {

            // Column order (DELTA_GLITCH_0, DELTA_GLITCH_1, DELTA_GLITCH_LIM, K_GLITCH, E_BIN,
            // MAX_BIN_AC, TAU_RECOVER) is the coefficient order passed to GlitchFunction02.
            glitchCoeffs[glitchNum][0] = gPar.getDeltaGlitch0();
            glitchCoeffs[glitchNum][1] = gPar.getDeltaGlitch1();
            glitchCoeffs[glitchNum][2] = gPar.getDeltaGlitchLim();
            glitchCoeffs[glitchNum][3] = gPar.getKGlitch();
            glitchCoeffs[glitchNum][4] = gPar.getEBin();
            glitchCoeffs[glitchNum][5] = gPar.getMaxbinAc();
            glitchCoeffs[glitchNum][6] = gPar.getTauRecover();
            glitchNum++;
        }
    }

    @Override
    public void setUpFlushes() {
        flushFunction = new FlushAndRecoverFunction02();
        // Only the first flush entry is read, in the order DBin, DeltaFlush1, TauFlush,
        // TauRecover, MaxbinAc.
        flushCoeff = new double[5];
        flushCoeff[0] = devicePar.getFlushes()[0].getDBin();
        flushCoeff[1] = devicePar.getFlushes()[0].getDeltaFlush1();
        flushCoeff[2] = devicePar.getFlushes()[0].getTauFlush();
        flushCoeff[3] = devicePar.getFlushes()[0].getTauRecover();
        flushCoeff[4] = devicePar.getFlushes()[0].getMaxbinAc();
    }

    @Override
    public double[] getItpaAndError(int tStart, INSTRUMENT instrument) {
        // Stays {0, 0} when no ITPA lookup table has been set up.
        double[] result = new double[2];
        if (itpaLut != null) {
            int itpaLutIndex = BiasNonUniformityUtils.makeItpaLutIndex(tStart, instrument);
            if (itpaLutIndex < 0 || itpaLutIndex > (itpaLut.length - 1)) {
                // An index out of range is logged and then clamped into range; for a table of
                // length 100, index -3 becomes 0 and index 120 becomes 99.
                logReadoutOverflow();
                itpaLutIndex = Math.max(0, Math.min(itpaLutIndex, itpaLut.length - 1));
            }
            result[0] = itpaLut[itpaLutIndex];
            // The error is filled only when errors are requested and an error table exists;
            // otherwise it stays 0.
            if (computeErrors && itpaErrorLut != null) {
                result[1] = itpaErrorLut[itpaLutIndex];
            }
        }
        return result;
    }

    @Override
    public void setUpItpa() {
        DeviceParam03 pars = devicePar;
        // Without ITPA parameters, both lookup fields keep their earlier values.
        if (pars.getIntraTdiPhaseAnomaly() != null) {
            float[] rawItpaLut = pars.getIntraTdiPhaseAnomaly().getOffsetLut();
            float[] rawItpaErrorLut =
                    pars.getIntraTdiPhaseAnomaly().getOffsetErrorLut();
            // Smooth the ITPA LUT for the sky strips only.
            if (pars.getCcdStrip() > CCD_STRIP.SM2.getCcdStripNumber()) {
                // For strips after SM2, the value and error tables are smoothed together; SM
                // strips keep the raw tables.
                float[][] rawItpaLutAndError = new float[][] { rawItpaLut,
                        rawItpaErrorLut, };
                float[][] smoothedItpaLutAndError = BiasNonUniformityUtils.smoothItpaLutAndError(rawItpaLutAndError);
                itpaLut = smoothedItpaLutAndError[0];
                itpaErrorLut = smoothedItpaLutAndError[1];
            } else {
                itpaLut = rawItpaLut;
                itpaErrorLut = rawItpaErrorLut;
            }
        }
    }

    @Override
    public double[] calculateGlitch(byte acBinning, int lastGlitch, int sampleTStart,
        double tStartNZeroInput) {
        double[] result = new double[2];
        int lastGlitchToUse = lastGlitch;
        /*
         * If the lastGlitch index is out of bounds, log the warning message,
         * and use the last index instead of the lastGlitch index.
         */
        if (lastGlitchToUse > (glitchCoeffs.length - 1)) {
            logReadoutOverflow();
            lastGlitchToUse = glitchCoeffs.length - 1;
        }
        double tDelta = 0;
        // The time offset is never negative: for sampleTStart 1500 and tStartNZeroInput 1000.5 it
        // is 499.5, and for any sample at or before that time it is 0.
        if (sampleTStart > tStartNZeroInput) {
            tDelta = sampleTStart - tStartNZeroInput;
        }
        // Input order for GlitchFunction02 is time offset, AC binning, then the inherited
        // sampleAfterGlitch.
        double[] x = new double[] { tDelta, acBinning, sampleAfterGlitch };

        if (computeErrors) {
            // Propagates that glitch's own fit covariance, passing one boolean per coefficient
            // with all of them false.
            result = glitchFunction.getYWithError(x, glitchCoeffs[lastGlitchToUse],
                devicePar.getGlitches()[lastGlitchToUse].getFitParams().getCovar(),
                new boolean[glitchCoeffs[lastGlitchToUse].length]);
        } else {
            result[0] = glitchFunction.getY(x, glitchCoeffs[lastGlitchToUse]);
        }
        return result;
    }

    @Override
    public double[] calculateFlushAndRecovery(byte acBinning, int nFlushes, int tDelta,
        double deltaNMinusOneInput) {
        double[] result = new double[2];
        // Exit for SM CCDs, and for AF CCDs unless flushes are enabled there.
        if ((instrument == INSTRUMENT.AF && !flushesInAf)
            || instrument == INSTRUMENT.SM1 || instrument == INSTRUMENT.SM2) {

            return result;
        }

        // Compute the value at this sample.
        double[] xs = new double[] { nFlushes, deltaNMinusOneInput, tDelta, acBinning };

        if (computeErrors) {
            // The error uses the covariance of the first flush entry, the one whose values
            // setUpFlushes copied.
            result = flushFunction.getYWithError(xs, flushCoeff,
                devicePar.getFlushes()[0].getFitParams().getCovar(),
                new boolean[flushCoeff.length]);
        } else {
            result[0] = flushFunction.getY(xs, flushCoeff);
        }

        return result;
    }
}
