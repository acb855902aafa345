package gaia.cu5.caltools.biasnonuniformity.algo;

import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.Calibrator;
import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.CommonBaselineParam;
import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.Status;
import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dmimpl.CalibratorImpl;
import gaia.cu1.tools.numeric.mask.GMask;
import gaia.cu1.tools.numeric.mask.GMaskImpl;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu5.caltools.biasnonuniformity.util.BiasNonUniformityUtils;
import gaia.cu5.caltools.biasnonuniformity.util.Constants;

/**
 * The abstract <code>CommonBaselineModel</code> class gathers the methods and
 * attributes which are common to all the specific Commond Baseline Model sub
 * classes.
 *
 * @param <T>
 *            will be one of
 *            {@link gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.CommonBaselineParam}
 *            or one of its subclasses
 *
 */
public abstract class CommonBaselineModel<T extends CommonBaselineParam> extends BiasNonUniformityAlgo {

    /**
     * Common baseline parameters, which sum up the essential results of the
     * calibration.
     */
    protected T commonBaselineParam;

    protected final String algorithmName = "Common Baseline Model";

    protected String algorithmVersion;

    /**
     * Number of calibrators that must be exceeded to consider the calibration
     * work properly.
     */
    private static final int MINIMUM_NUM_CALIBS = 10;

    /**
     * Minimum time since a flush or glitch event. Calibrators occurring within
     * this time are excluded.
     */
    private static final int AVOIDANCE_TIME = 500;

    /**
     * The number of samples following a glitch which must be discarded.
     */
    private static final int IGNORED_SAMPLES_AFTER_GLITCH = 3;

    /**
     * Maximum allowed signal above prescan level in ADU. Calibrators with
     * signals larger than MAXIMUM_ALLOWED_SIGNAL above prescan level in ADU are
     * excluded from the fitting as being too far from baseline.
     */
    protected final static float MAXIMUM_ALLOWED_SIGNAL = 25.0f;

    /**
     * Formal error on zodiacal background level from model, in ADU.
     */
    protected double formalError;

    /**
     * The offset of the sky background level with respect to prescan level,
     * included for testing of prescan-corrected flat-field response
     */
    protected double offsetWrtPrescan;

    /** List of sorted calibrators. */
    protected Calibrator[] sortedCalibrators;

    public CommonBaselineModel(final String algorithmVersion) {
        this.algorithmVersion = algorithmVersion;
    }

    /**
     * Initialises the required inputs number; this value represents the number
     * of inputs which need to be set by the set* methods in a calculation cycle
     * between {@link #reset} (or instantiation) and the calculation.
     * <p>
     * Required fields are -
     * </p>
     * <ul>
     * <li>Calibrators,
     * <li>Bias manager.
     * </ul>
     */
    @Override
    protected void init() {

        this.formalError = 0.0;
        this.offsetWrtPrescan = 0.0;

        // Calibrators and bias manager, one count each from their setters.
        this.numRequiredInputs = 2;
    }

    public final T getCommonBaselineParam() {
        return this.commonBaselineParam;
    }

    public abstract T getDeepCopyOfCommonBaselineParam();

    /**
     * Gets the default algorithm name.
     *
     * @return String the name of this calculator
     */
    @Override
    public final String getAlgorithmName() {

        return this.algorithmName;
    }

    /**
     * Gets the algorithm version.
     *
     * @return the algorithmVersion
     */
    @Override
    public final String getAlgorithmVersion() {
        return this.algorithmVersion;
    }

    /**
     * Method to check that we have enough data in the data set to proceed.
     * Returns false otherwise and sets the status to {@link Status#FAILED}.
     *
     * @param oldNum
     *            represents the number of calibrators.
     * @return true if enough data points are available. False otherwise.
     */
    protected boolean dataIsEnough(final int oldNum) {

        // The limit is exclusive: exactly 10 calibrators fails, 11 passes.
        if (oldNum <= MINIMUM_NUM_CALIBS) {
            this.status = Status.FAILED;
            final StringBuilder b = new StringBuilder();
            b.append("Calibration failed - too few calibrators (");
            b.append(oldNum);
            b.append(", whereas minimum requirement is ");
            b.append(MINIMUM_NUM_CALIBS);
            b.append(")");
            this.logger.error(b.toString());
            return false;
        }
        return true;
    }

    /**
     * The calibrators not suitable for being used in the computation are masked
     * before the model. <br>
     * Calibrators are not suitable for the model if they are too close to a
     * flush or a glitch, or if their signal is too far above the prescan level.
     *
     * @return an integer GMask of the unsuitable Calibrators among the sorted
     *         calibrators.
     */
    protected GMask maskOfUnsuitableCalibrators() {
        final int nCals = this.calibs.getNuCalibrators().length;
        final GMask mask = new GMaskImpl(nCals);
        // A copy of the references is sorted so the batch keeps its order; mask indexes refer to
        // this sorted array.
        this.sortedCalibrators = new CalibratorImpl[nCals];
        for (int i = 0; i < nCals; i++) { // copy pointer over
            this.sortedCalibrators[i] = this.calibs.getNuCalibrators()[i];
        }
        sortCalibrators(this.sortedCalibrators);
        int currentTStart, lastFlushTime = 0, timeAfterFlush, initiallyMasked = 0, lGlitchNum, sampleAfterGlitch = 1, lastGlitchNum = 0;
        float signalMinusPrescan, prescanAdu;
        double elaspedSinceGlitch;
        // Fails on an empty batch, which setCalibs only warns about.
        int currentSequenceId = this.sortedCalibrators[0].getSequenceId();

        for (int i = 0; i < nCals; i++) {
            final Calibrator c = this.sortedCalibrators[i];
            currentTStart = c.getTStart();
            lGlitchNum = BiasNonUniformityUtils.lastGlitch(c.getTStart());
            // Counts consecutive calibrators sharing the same latest glitch; the first after a new
            // glitch gets 0.
            if (lastGlitchNum == lGlitchNum) {
                sampleAfterGlitch++;
            } else {
                sampleAfterGlitch = 0;
                lastGlitchNum = lGlitchNum;
            }
            // time elapsed since the latest glitch
            elaspedSinceGlitch = c.getTStart() - Constants.T_GLITCH[lastGlitchNum];
            // A new sequence restarts the flush clock at 0 and sets the glitch count to 1, after
            // the glitch step above.
            if (c.getSequenceId() != currentSequenceId) { // new sequence
                lastFlushTime = 0;
                currentSequenceId = c.getSequenceId();
                sampleAfterGlitch = 1;
            }
            // A flush on this calibrator sets timeAfterFlush to 0, so it is itself masked.
            if (c.getNFlush() > 0) {
                lastFlushTime = currentTStart;
            }
            // time delta between testing time and latest flush
            timeAfterFlush = currentTStart - lastFlushTime;
            prescanAdu = (float) getPrescanLevel(c);
            signalMinusPrescan = c.getSignal() - prescanAdu;
            // Beyond AF1 any failed test masks; on AF1 masking also needs sampleAfterGlitch of 3
            // or less.
            if ((elaspedSinceGlitch < AVOIDANCE_TIME || timeAfterFlush < AVOIDANCE_TIME || sampleAfterGlitch < IGNORED_SAMPLES_AFTER_GLITCH || signalMinusPrescan > MAXIMUM_ALLOWED_SIGNAL)
                    && (this.calibs.getCcdStrip() > CCD_STRIP.AF1.getCcdStripNumber() || sampleAfterGlitch <= IGNORED_SAMPLES_AFTER_GLITCH)) {
                mask.maskElement(i);
                initiallyMasked++;
            }
        }
        if (this.logger.isTraceEnabled()) {
            this.logger.trace("number of calibrators initially masked: " + initiallyMasked);
        }
        return mask;
    }

}
