package gaia.cu5.caltools.biasnonuniformity.algo;

import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu1.tools.satellite.definitions.INSTRUMENT;
import gaia.cu5.caltools.biasnonuniformity.util.Constants;
import gaia.cu5.caltools.dm.Command;
import gaia.cu5.caltools.infra.exception.CalibrationToolsInvalidDataException;

import java.util.List;

/**
 * Base class for the ReadoutReconstructor which reconstructs TDI timing info from the
 * Control Unit's commands.
 */
public abstract class ReadoutReconstructor {
    /** Time limit below which Diffuse interrupts are cancelled */
    public static final int XP_SAMPLE_LIMIT = 73;
    /** Freeze time tFreeze [TDI] */
    protected final int tFreeze;
    /** CCD strip */
    protected final CCD_STRIP ccdStrip;
    /** Guard time tGuard */
    protected final int tGuard;
    /** Sample time (T-samples) */
    protected final int tSample;
    /** Braking time */
    protected final int tBrake;
    /** Number of braking samples */
    protected final byte numBs;
    /** AC binning of the braking samples */
    protected final int binACBs;
    /** tells whether the class should allocate braking samples or leave it for external processing*/
    protected final boolean allocateBrakingSamples;
    // Info obtained from satellite commands:
    /** Freeze interrupts */
    protected short[] freezeInterrupts;
    /** Number of flushes */
    protected short[] numFlushes;
    /** Number of brakings */
    protected byte[] numBrakings;
    /** Timings of the diffuse interruptions */
    protected int[][] timings;
    /** Table of flags (see {@link RbaFlag}) for each reset */
    protected byte[] flags;

    /**
     * Class constructor Protected the class and is allocated in a sub-class
     *
     * @param instr
     *            Instrument
     * @param strip
     *            CCD strip
     * @param isRvsLr
     *            is long range scan (RVS2 & RVS3)
     */
    protected ReadoutReconstructor(final INSTRUMENT instr, final CCD_STRIP strip,
            final boolean isRvsLr) {
        // Delegates with allocateBrakingSamples set to true, so the subclass is expected to
        // allocate the braking samples itself.
        this(instr, strip, isRvsLr, true);
    }

    /**
     * Class constructor Protected the class and is allocated in a sub-class
     *
     * @param instr
     *            Instrument
     * @param strip
     *            CCD strip
     * @param isRvsLr
     *            is long range scan (RVS2 & RVS3)
     * @param allocateBrakingSamples
     *            tells if the object should allocate brakingSamples or not. False
     *            if allocation is done before
     */
    protected ReadoutReconstructor(final INSTRUMENT instr, final CCD_STRIP strip, final boolean isRvsLr,
            boolean allocateBrakingSamples) {
        this.ccdStrip = strip;
        // tFreeze and tGuard depend only on the instrument and the long-range flag, not on the
        // strip, so they are set before the per-instrument switch.
        this.tFreeze = Constants.getTFreeze(instr, isRvsLr);
        this.tGuard = Constants.getTGuard(instr, isRvsLr);
        this.allocateBrakingSamples = allocateBrakingSamples;

        // Parameters depending on the instrument:
        switch (instr) {
            case BP:
            case RP:
                // The sample time is the instrument's base T-sample plus 2 TDI; for XP the braking
                // time equals one sample, with a single unbinned braking sample.
                this.tSample = Constants.getTSample0(instr, isRvsLr).intValue() + 2;
                this.tBrake = this.tSample;
                this.binACBs = 1;
                this.numBs = 1;
                break;
            case AF:
                // AF1 alone uses a fixed 50 TDI sample and two braking samples binned by 2, so
                // tBrake is 2 × 50 = 100 TDI; other AF strips follow the XP rule.
                if (this.ccdStrip.isAf1()) {
                    this.tSample = 50;
                    this.tBrake = this.tSample * 2;
                    this.binACBs = 2;
                    this.numBs = 2;
                } else {
                    this.tSample = Constants.getTSample0(instr, isRvsLr).intValue() + 2;
                    this.tBrake = this.tSample;
                    this.binACBs = 1;
                    this.numBs = 1;
                }
                break;
            case RVS:
                this.tSample = Constants.getTSample0(instr, isRvsLr).intValue() + 2;
                // RVS has a sample time but no braking time, though one braking sample with AC
                // binning 1 is still kept.
                this.tBrake = 0;
                // AC = 1
                this.binACBs = 1;
                this.numBs = 1;
                break;
            case SM1:
            case SM2:
                this.tSample = Constants.getTSample0(instr, isRvsLr).intValue() + 2;
                // SM strips have neither braking time nor braking samples, so both binACBs and
                // numBs are zero.
                this.tBrake = 0;
                // AC = 0
                this.binACBs = 0;
                // No braking
                this.numBs = 0;
                break;
            default:
                // Every final field must be assigned on each path, so any other instrument has to
                // throw here.
                throw new CalibrationToolsInvalidDataException("Readout reconstructions are only possible from the SM, AF, XP and RVS instruments"
                        + " | Provided strip: " + strip);
        }
    }

    /**
     *
     * @param commands
     *            the list of used commands to calculate state of the cu
     */
    public abstract void calculate(final List<? extends Command> commands);

    /**
     * Get the log info of the control unit in the proper format for logging purposes
     *
     * @param commands
     *            List of commands sent to the CU
     * @param maxLength
     *            Total size of the log (based on the GroupingAlgorithm used)
     * @return A string with the log to be printed in a proper format.
     */
    public abstract String getlogOutput(final List<? extends Command> commands, final int maxLength);

    /**
     * Returns a copy of the flags, with the TDI1 gate flag set if requested
     *
     * @param flag
     *            tell if TDI selection gate is activated
     * @return copy of the reconstructed flags
     */
    public byte[] getFlags(boolean flag) {
        // When the gate is requested, a new array is built with bit value 8 set on every entry;
        // the stored flags are never modified.
        if (flag) {
            byte[] olFlags = new byte[flags.length];

            for (int n = 0; n < flags.length; n++) {
                byte flag1 = flags[n];

                // Switches on the TDI selection gate
                flag1 |= 8;

                olFlags[n] = flag1;
            }

            return olFlags;
        }
        // A clone is returned so that callers cannot change the reconstructed flags. This fails
        // with a null pointer if calculate has not filled the flags yet.
        return flags.clone();
    }

    /**
     * Returns a copy of the freeze interrupts
     *
     * @return a copy of the freeze interrupts
     */
    public short[] getFreezeInterrupts() {
        return freezeInterrupts.clone();
    }

    /**
     * Returns a copy of the number of brakings
     *
     * @return a copy of the number of brakings
     */
    public byte[] getNumBrakings() {
        return numBrakings.clone();
    }

    /**
     * Returns a copy of the number of flushes
     *
     * @return a copy of the number of flushes
     */
    public short[] getNumFlushes() {
        return numFlushes.clone();
    }

    /**
     * Returns a deep copy of the timings
     *
     * @return a deep copy of the timings
     */
    public int[][] getTimings() {
        // clone on a 2-D array copies only the outer array, so each row is cloned below to keep
        // the caller from sharing rows with this object.
        int[][] tDis = timings.clone();

        for (int m = 0; m < timings.length; m++) {
            tDis[m] = timings[m].clone();
        }

        return tDis;
    }
}
