package gaia.cu5.caltools.biasnonuniformity.algoimpl;

import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.DeviceParam;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu1.tools.satellite.definitions.INSTRUMENT;
import gaia.cu5.caltools.biasnonuniformity.algo.BiasNUCalculator;
import gaia.cu5.caltools.biasnonuniformity.util.BiasNonUniformityUtils;
import gaia.cu5.caltools.biasnonuniformity.util.Constants;
import gaia.cu5.caltools.numeric.lma.functions.LmaMultiDimFunction;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generic class that processes measurements and performs the calculation of the bias non-uniformity.
 */
public abstract class BiasNUCalculatorImpl<T extends DeviceParam> extends BiasNUCalculator {

    /** Logger */
    protected static final Logger LOGGER = LoggerFactory.getLogger(BiasNUCalculatorImpl.class);

    /** Number of timing error overflows after which a new overflow warning is logged */
    protected static final int TIMING_OVERFLOW_LOGGER_RESOLUTION = 10000;

    /** Device parameters */
    protected T devicePar;

    /** Start time of each readout */
    private int[] sequenceTStarts;

    /** Number of flushes preceding each readout */
    private short[] sequenceNFlushes;

    /** AC binning value of each readout */
    private byte[] sequenceACBinnings;

    /** Number of braking samples preceding each readout */
    private byte[] sequenceBrakingSamples;

    /** Flags specifying the type of each readout */
    private byte[] sequenceFlags;

    /** Calculated offsets of the readouts */
    private double[] calculatedOffsets;

    /** Calculated errors on the offsets of the readouts */
    private double[] calculatedOffsetErrors;

    /** Number of samples since the last glitch, for each processed (non-braking) sample */
    private final List<Integer> sampleAfterGlitchCounts = new ArrayList<>();

    /** Instrument */
    protected INSTRUMENT instrument;

    /** Mode flag */
    private boolean modeFlag;

    protected boolean flushesInAf = true;

    protected boolean computeErrors = false;

    protected LmaMultiDimFunction glitchFunction;

    protected int numberOfGlitches;

    protected double[][] glitchCoeffs;

    protected LmaMultiDimFunction flushFunction;

    protected double[] flushCoeff;

    protected double[] commonBaselineCoeffs;

    protected float[] itpaLut;

    protected float[] itpaErrorLut;

    private boolean setUp;

    private int tGuard;
    private int tFreeze;
    private int tSample0;

    /** Index of the last glitch before the previously processed sample */
    private int previousLastGlitch;
    /** Start time of the first sample after the last glitch */
    private int tStartNZero;

    private int tStartNMinusOne;
    /** Excursion from the common baseline at n-1 sample */
    private double deltaNMinusOne;
    /** End time of the previous sample */
    private int tEndNMinusOne;
    /** Number of samples since the last glitch */
    protected double sampleAfterGlitch;
    /** Count how many times a time overflow was detected in the processed measurements */
    protected int timeOverFlowCount = 0;
    /**
     * This flag indicates braking samples are being processed, which should not be considered real samples, so they are
     * not added to the sampleAfterGlitchCounts.
     */
    private boolean brakingSampleBeingProcessed = false;

    /** {@inheritDoc} */
    @Override
    public String getAlgorithmName() {
        return "Bias non-uniformity calculator";
    }

    /**
     * Calculate the offset of the processed sample and its error, if error calculation is enabled. The offset is the sum
     * of the common baseline, the flush and recovery excursion, the glitch excursion and the ITPA contribution.
     *
     * @param acBinning
     * @param tStart
     * @param nFlush
     *
     * @return array of 2 double values: entry 0 is the sample offset, entry 1 is the sample error; if computeErrors
     *         flag was not set, this value will be Double.MIN_VALUE
     */
    private double[] processSample(byte acBinning, int tStart, int nFlush) {
        // entry 0 is bias offset, entry 1 is associated measurement error
        double[] result = { Double.MIN_VALUE, Double.MIN_VALUE };

        // retrieve once for this sample processing the commonBaseline covariance
        double[][] cbCovar = null;
        if (computeErrors) {
            cbCovar = getCommonBaselineCovariance();
        }
        // get common baseline offset for this sample
        double[] commonBaseline = getCommonBaselineAndError(commonBaselineCoeffs, acBinning, cbCovar);

        // where is t in the glitch LUT?
        int lastGlitch = BiasNonUniformityUtils.lastGlitch(tStart);

        // ---------------------------------------------------------------------------------
        // a glitch occurred since the previous sample
        if (lastGlitch > previousLastGlitch) {
            // Start of the first sample after the new glitch, pulled back by the flushes done
            // after the freeze at two time units each.
            tStartNZero = tStart;
            int numFlushesUpToGlitch = calculateNumberOfFlushesUpToGlitch(lastGlitch, nFlush);
            // time taken by the flushes after the glitch
            int flushTimeAfterGlitch = 2 * (nFlush - numFlushesUpToGlitch);
            // Example: nFlush 5 with 2 flushes before the glitch leaves 3 after it, moving
            // tStartNZero 6 earlier.
            tStartNZero -= flushTimeAfterGlitch;
            sampleAfterGlitch = 0;
        }
        // SM samples are never flushed, so for SM1 and SM2 the glitch origin comes from the fixed
        // lookup table, overriding the value set above.
        if (instrument == INSTRUMENT.SM1 || instrument == INSTRUMENT.SM2) {
            tStartNZero = Constants.T_START_AFTER_LAST_SM_GLITCH[lastGlitch];
            // Integer division: the sample count since the glitch is floored to whole sample
            // periods.
            sampleAfterGlitch = (tStart - tStartNZero) / BiasNonUniformityUtils.sampleTime(instrument, modeFlag, acBinning);
        }

        // ---------------------------------------------------------------------------------
        // now calculate actual result for the processed sample
        double commonBaselineError = commonBaseline[1];
        // The plain recovery path is taken when nothing was flushed or no new glitch came since
        // the previous sample; otherwise the flushes must be split around the freeze.
        if (nFlush == 0 || lastGlitch == previousLastGlitch) {
            // no flushes interrupted by a new glitch: recover from the previous excursion
            double[] flushRecoveryExcursion = calculateFlushAndRecovery(acBinning, nFlush, tStart - tStartNMinusOne, deltaNMinusOne);
            double[] glitchExcursion = calculateGlitch(acBinning, lastGlitch, tStart, tStartNZero);

            result[0] = flushRecoveryExcursion[0] + glitchExcursion[0] + commonBaseline[0];

            if (computeErrors) {
                // add all in quadrature
                double flushRecoveryError = flushRecoveryExcursion[1];
                double glitchExcursionError = glitchExcursion[1];
                result[1] = Math.sqrt(
                        flushRecoveryError * flushRecoveryError + glitchExcursionError * glitchExcursionError + commonBaselineError * commonBaselineError);
            }
            // Only the flush and recovery part is carried forward; the glitch and baseline parts
            // are recomputed from absolute time for every sample.
            deltaNMinusOne = flushRecoveryExcursion[0];

        } else {
            // this sample follows flushes during which a new glitch occurred: split the flushes into those before and
            // after the glitch
            int numFlushesUpToGlitch = calculateNumberOfFlushesUpToGlitch(lastGlitch, nFlush);
            // flushes up to the glitch, recovering from the previous excursion
            double[] deltaOffsetStep1 = calculateFlushAndRecovery(acBinning, numFlushesUpToGlitch,
                    numFlushesUpToGlitch * 2, deltaNMinusOne);
            // recovery during the freeze
            double[] deltaOffsetStep2 = calculateFlushAndRecovery(acBinning, 0, tFreeze, deltaOffsetStep1[0]);
            // flushes after the freeze
            int remainingFlushes = nFlush - numFlushesUpToGlitch;
            // Flushes after the freeze start from zero excursion, then the excursion left by the
            // earlier flushes and the freeze decays over their duration in secondTerm.
            double[] deltaFlush = calculateFlushAndRecovery(acBinning, remainingFlushes, 0, 0);
            double[] secondTerm = calculateFlushAndRecovery(acBinning, 0, remainingFlushes * 2, deltaOffsetStep2[0]);

            // number of sample periods since the glitch
            int sampleTime = BiasNonUniformityUtils.sampleTime(instrument, modeFlag, acBinning);
            sampleAfterGlitch = (double) (tStart - tStartNZero) / sampleTime;
            double[] deltaNGlitch = { 0, 0 };
            // Less than one sample period after the glitch origin, the glitch function is not
            // evaluated directly but interpolated between samples 0 and 1.
            if (sampleAfterGlitch >= 1) {
                deltaNGlitch = calculateGlitch(acBinning, lastGlitch, tStart, tStartNZero);
            } else {
                // linearly interpolate between samples 0 and 1
                sampleAfterGlitch = 0;
                double[] glitchNZero = calculateGlitch(acBinning, lastGlitch, tStart, tStartNZero);
                sampleAfterGlitch = 1;
                double[] glitchNOne = calculateGlitch(acBinning, lastGlitch, tStart, tStartNZero);

                // Slope per time unit between the values at samples 0 and 1; e.g. values 4 and 2
                // over a sample time of 20 give -0.1 per unit.
                double dyByDx = (glitchNOne[0] - glitchNZero[0]) / sampleTime;
                double xDelta = tStart - tStartNZero;
                deltaNGlitch[0] = glitchNZero[0] + xDelta * dyByDx;
            }
            // Reset so the book-keeping increment below makes the next sample count 1 after this
            // glitch.
            sampleAfterGlitch = 0;

            // Interpolated glitch excursions keep a zero error, since only entry 0 of deltaNGlitch
            // is filled.
            result[0] = commonBaseline[0] + deltaFlush[0] + secondTerm[0] + deltaNGlitch[0];
            if (computeErrors) {
                // add all in quadrature
                double deltaFlushError = deltaFlush[1];
                double secondTermError = secondTerm[1];
                double deltaNGlitchError = deltaNGlitch[1];
                result[1] = Math.sqrt(deltaFlushError * deltaFlushError + secondTermError * secondTermError
                        + commonBaselineError * commonBaselineError + deltaNGlitchError * deltaNGlitchError);
            }

            // Carries the summed flush excursion into the next sample's recovery.
            deltaNMinusOne = deltaFlush[0] + secondTerm[0];
        }
        // ---------------------------------------------------------------------------------

        if (!brakingSampleBeingProcessed) {
            // Braking samples advance the glitch and excursion state but are not recorded, so the
            // list holds one count per real readout.
            sampleAfterGlitchCounts.add((int) sampleAfterGlitch);
        }

        // ---------------------------------------------------------------------------------
        // book-keeping for the next sample
        previousLastGlitch = lastGlitch;
        tStartNMinusOne = tStart;
        sampleAfterGlitch = sampleAfterGlitch + 1;
        // Ends the sample after its base duration plus two time units per AC binning step, minus
        // one so the end is inclusive.
        tEndNMinusOne = tStartNMinusOne + tSample0 + acBinning * 2 - 1;
        // ---------------------------------------------------------------------------------

        // ---------------------------------------------------------------------------------
        // add ITPA contribution
        double[] itpa = getItpaAndError(tStart, instrument);
        // ITPA is added after the book-keeping so it never enters deltaNMinusOne.
        result[0] = result[0] + itpa[0];
        if (computeErrors) {
            double currentError = result[1];
            // add ITPA error in quadrature
            result[1] = Math.sqrt(currentError * currentError + itpa[1] * itpa[1]);
        }
        // ---------------------------------------------------------------------------------
        return result;
    }

    /**
     * Get the ITPA offset and error for given time
     *
     * @param tStart
     * @param instrument
     * @return array with 2 entries (offset, error)
     */
    public abstract double[] getItpaAndError(int tStart, INSTRUMENT instrument);

    /**
     * Get the baseline offset for given AC binning value
     *
     * @param commonBaselineCoeffs
     * @param configuration
     * @param covMatrix
     * @return array with 2 entries (offset, error)
     */
    public abstract double[] getCommonBaselineAndError(final double[] commonBaselineCoeffs, byte configuration, double[][] covMatrix);

    /**
     * Called after setUpCommonBaselines
     *
     * @return covariance matrix of common baseline polynomial fit, for error calculation
     */
    public abstract double[][] getCommonBaselineCovariance();

    /**
     * Calculate the offset of each sample from its tStart, nFlush and binning, including any braking samples preceding
     * it.
     */
    @Override
    public void invoke() {

        // Calibration and timing constants must be loaded before tSample0 is used below; this runs
        // only once per instance.
        setUp();

        calculatedOffsets = new double[sequenceTStarts.length];
        // Counts from an earlier invoke would otherwise be mixed into this run's results.
        sampleAfterGlitchCounts.clear();

        if (computeErrors) {
            calculatedOffsetErrors = new double[sequenceTStarts.length];
        }

        // State before the first sample: no excursion, no glitch, and a notional previous sample
        // ending at 1897 and lasting tSample0 + 2.
        deltaNMinusOne = 0;
        previousLastGlitch = 0;
        tEndNMinusOne = 1897;
        tStartNMinusOne = tEndNMinusOne - (tSample0 + 2) + 1;
        tStartNZero = sequenceTStarts[0];
        sampleAfterGlitch = 0;

        // Loop over all samples.
        for (int i = 0; i < sequenceTStarts.length; i++) {

            // Flushes preceding the actual measurement
            int actualFlushes = sequenceNFlushes[i];

            byte bs = sequenceBrakingSamples[i];
            // Braking samples are processed before their readout, counting down so the earliest
            // one, furthest from the readout, goes first.
            while (bs > 0) {

                brakingSampleBeingProcessed = true;

                // start time of the braking sample, counted back from the measurement
                int bsTime = bs * (tSample0 + 2);
                // Each braking sample takes tSample0 + 2 time units; with bs 2 and tSample0 10 the
                // first starts 24 units before the readout.
                int brakeStartTime = sequenceTStarts[i] - bsTime;

                // After a freeze, braking follows the flushes directly, but only while it still
                // ends up before the guard time of the next glitch.
                if (BiasNonUniformityUtils.isFreezeFlagSet(sequenceFlags[i])) {
                    // after a freeze, the braking starts right after the flushes if that is before the next glitch
                    if (tEndNMinusOne + 1 + actualFlushes * 2 < Constants.T_GLITCH[previousLastGlitch + 1] - Constants.getTGuard(instrument, modeFlag) + 1) {
                        brakeStartTime = tEndNMinusOne + 1 + actualFlushes * 2;
                    }
                }

                // Braking samples are always processed with an AC binning of 1.
                processSample((byte) 1, brakeStartTime, actualFlushes);

                // flushes only have an effect before the first braking
                actualFlushes = 0;
                bs--;
                brakingSampleBeingProcessed = false;
            }
            // now actual signal, using AC binning from its measurement
            double[] result = processSample(sequenceACBinnings[i], sequenceTStarts[i], actualFlushes);
            // store results
            calculatedOffsets[i] = result[0];
            if (computeErrors) {
                calculatedOffsetErrors[i] = result[1];
            }
        }
    }

    /**
     * Calculate excursion from common baseline offset due to the glitch
     *
     * @param configuration
     *            AC binning
     * @param lastGlitch
     *            glitch index
     * @param tStartN
     * @param tStartNZero
     * @return array with 2 entries (offset, error) giving excursion from common baseline - and excursion error
     */
    public abstract double[] calculateGlitch(byte configuration, int lastGlitch, int tStartN, double tStartNZero);

    /**
     * Calculate excursion from common baseline offset due to flushes and the recovery after them
     *
     * @param configuration
     *            binning
     * @param numberOfFlushes
     *            total
     * @param delay
     *            since last sample
     * @param nm1Amplitude
     *            excursion for the previous sample ("n minus 1")
     * @return array with 2 entries (offset, error) giving excursion from common baseline - and excursion error
     */
    public abstract double[] calculateFlushAndRecovery(byte configuration, int numberOfFlushes, int delay, double nm1Amplitude);

    /** {@inheritDoc} */
    @Override
    public void reset() {
        sequenceTStarts = null;
        sequenceNFlushes = null;
        sequenceACBinnings = null;
        sequenceBrakingSamples = null;
        sequenceFlags = null;
        calculatedOffsets = null;
    }

    /**
     * Set the device parameters. An instance may only be used for one device.
     *
     * @param param
     */
    public void setDeviceParams(T param) {
        // Only setup is allowed once per device.
        if (this.devicePar != null || setUp) {
            // Check if the instance was set up for multiple devices.
            if (param != this.devicePar) {
                // The existing device is kept; the new parameters are ignored.
                LOGGER.error("An attempt has been made to reuse an instance set up for one device for another device.");
                LOGGER.error("This is improper use of the class: instantiate a new calculator for every device you wish to process.");
            }
            return;
        }
        this.devicePar = param;
    }

    /**
     * Load all calibration data required for the device. Has no effect if setup has been done already.
     * Calls {@link #setUpCommonBaselines()}, {@link #setUpGlitches()}, {@link #setUpFlushes()} and {@link #setUpItpa()}.
     */
    protected void setUp() {
        // Repeated calls keep the first loaded calibration, so instrument and mode flag must be
        // set before the first invoke.
        if (!setUp) {
            setUpCommonBaselines();
            setUpGlitches();
            setUpFlushes();
            setUpItpa();
            this.tGuard = Constants.getTGuard(instrument, modeFlag);
            this.tFreeze = Constants.getTFreeze(instrument, modeFlag);
            this.tSample0 = Constants.getTSample0(instrument, modeFlag);
            setUp = true;
        }
    }

    /**
     * Load and set up the <code>commonBaseline</code> function calibration data.
     */
    public abstract void setUpCommonBaselines();

    /**
     * Load and set up glitch function calibration data.
     */
    public abstract void setUpGlitches();

    /**
     * Load and set up flush function calibration data.
     */
    public abstract void setUpFlushes();

    /**
     * Load and set up the ITPA calibration data.
     */
    public abstract void setUpItpa();

    /**
     * @param sequenceTStarts
     */
    public void setSequenceTStarts(final int[] sequenceTStarts) {
        this.sequenceTStarts = sequenceTStarts;
    }

    /**
     * @param sequenceNFlushes
     */
    public void setSequenceNFlushes(final short[] sequenceNFlushes) {
        this.sequenceNFlushes = sequenceNFlushes;
    }

    /**
     * @param sequenceACBinnings
     */
    public void setSequenceACBinnings(final byte[] sequenceACBinnings) {
        this.sequenceACBinnings = sequenceACBinnings;
    }

    /**
     * @return AcOffsets
     */
    public double[] getCalculatedOffsets() {
        return calculatedOffsets;
    }

    /**
     * @return AcOffset errors
     */
    public double[] getCalculatedOffsetErrors() {
        return calculatedOffsetErrors;
    }

    /**
     * @param instrument
     *            the instrument to set
     */
    public void setInstrument(final INSTRUMENT instrument) {
        this.instrument = instrument;
    }

    /**
     * @param modeFlag
     *            the modeFlag to set
     */
    public void setModeFlag(final boolean modeFlag) {
        this.modeFlag = modeFlag;
    }

    /**
     * @param sequenceBrakingSamples
     *            number of braking samples preceding each readout
     */
    public void setSequenceBrakingSamples(final byte[] sequenceBrakingSamples) {
        this.sequenceBrakingSamples = sequenceBrakingSamples;
    }

    /**
     * @param sequenceFlags
     *            flags of each readout; the freeze flag is used for placing the braking samples
     */
    public void setSequenceFlags(final byte[] sequenceFlags) {
        this.sequenceFlags = sequenceFlags;
    }

    /**
     * @param flushesInAf
     *            flag used to indicate if flushes are occurring in AF. Default is true.
     */
    public void setFlushesInAf(final boolean flushesInAf) {
        this.flushesInAf = flushesInAf;
    }

    /**
     * @param computeErrors
     *            whether to calculate errors on the calculated offsets
     */
    public void setComputeErrors(final boolean computeErrors) {
        this.computeErrors = computeErrors;
    }

    /**
     * Increase time overflow counter and potentially log a message mentioning how many detected so far
     */
    protected void logReadoutOverflow() {
        timeOverFlowCount++;
        // Warns on the first overflow and then every 10000th, e.g. at counts 1, 10000 and 20000.
        if (timeOverFlowCount % TIMING_OVERFLOW_LOGGER_RESOLUTION == 0 || timeOverFlowCount == 1) {
            LOGGER.warn("C5CAL-776: readout time overflow detected resulting in invalid PEM NU correction" + " (at least " + timeOverFlowCount
                    + " detected so far in " + CCD_ROW.getCcdRow(devicePar.getCcdRow()) + " " + CCD_STRIP.getCcdStrip(devicePar.getCcdStrip()) + ").");
        }
    }

    /**
     * Calculate how many flushes occurred up to glitchNum excluding guard times
     *
     * @param glitchNum
     * @param nFlush
     * @return number of flushes, between 0 and nFlush
     */
    protected int calculateNumberOfFlushesUpToGlitch(int glitchNum, int nFlush) {
        // Flushes take two time units each between the end of the previous sample and the glitch
        // guard time; the result is clamped to 0..nFlush.
        int numFlushesUpToGlitch = (Constants.T_GLITCH[glitchNum] - this.tGuard - this.tEndNMinusOne) / 2;
        numFlushesUpToGlitch = Math.max(numFlushesUpToGlitch, 0);
        // cannot exceed the total number of flushes
        numFlushesUpToGlitch = Math.min(numFlushesUpToGlitch, nFlush);
        return numFlushesUpToGlitch;
    }

    /**
     * @return the sampleAfterGlitchCounts
     */
    public int[] getSampleAfterGlitchCounts() {
        // One entry per real readout in processing order; braking samples are excluded.
        return ArrayUtils.toPrimitive(sampleAfterGlitchCounts.toArray(new Integer[0]));
    }
}
