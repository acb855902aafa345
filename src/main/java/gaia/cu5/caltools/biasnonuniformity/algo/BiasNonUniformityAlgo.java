package gaia.cu5.caltools.biasnonuniformity.algo;

import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.Calibrator;
import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.CalibratorBatch;
import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.Status;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu1.tools.satellite.definitions.INSTRUMENT;
import gaia.cu1.tools.util.props.PropertyLoader;
import gaia.cu5.caltools.bias.handler.BiasRecordHandler;
import gaia.cu5.caltools.bias.manager.BiasPrescanManager;
import gaia.cu5.caltools.biasnonuniformity.comparator.CalibratorSequenceComparator;
import gaia.cu5.caltools.biasnonuniformity.util.BiasNonUniformityUtils;
import gaia.cu5.caltools.infra.Algorithm;
import gaia.cu5.caltools.infra.dataset.Device;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An abstract class which provides the bias non-uniformity calculator with the
 * required attributes, state and behaviour which are common to all
 * implementation of a bias non-uniformity model calculator.
 * <p>
 * Bias NU calculators are used to compute bias non-uniformity parameters from a
 * set of calibrators and the prescan levels given by a bias manager.
 * </p>
 */
public abstract class BiasNonUniformityAlgo implements Algorithm {

    /**
     * Uses the runtime class, so log lines name the concrete subclass.
     */
    protected final Logger logger = LoggerFactory.getLogger(getClass());

    protected Status status;

    /**
     * The number of valid inputs set in a calculator, and the number of inputs
     * required in order to advance it to status {@link Status#READY}; the number
     * of valid set inputs must equal the number of required inputs before a
     * calculation can take place; the required number must therefore be set in
     * implementations so that it reflects the different number of inputs that
     * are required for various concrete instances of an algorithm.
     */
    protected int numOfValidSetInputs, numRequiredInputs = Integer.MAX_VALUE;

    protected CalibratorBatch calibs;

    protected BiasPrescanManager biasManager;

    /** Look Up Table (LUT) array of bias NU values. */
    protected double[] lookUpTable;

    /** ID of the model used to create LUT. */
    protected byte modelId;

    /** Chi**2 (noise normalised) in the model to the calibrators. */
    protected double chiSquared;

    /** Covariance matrix of the fit. */
    protected double[][] covar;

    /** The number of input Calibrators. */
    protected int numObs;

    /** The fit residual. */
    protected double rmsResidual;

    protected CCD_ROW ccdRow;

    protected CCD_STRIP ccdStrip;

    protected byte binAl;

    protected byte binAc;

    protected INSTRUMENT instrument;

    /**
     * Mode flag derived from the instrument and the AL binning.
     */
    protected boolean modeFlag;

    /** Average PreScan outlier ADU error. */
    protected float avPrescanAduError = Float.NaN;

    /** To execute only 1 iteration with unit sigma. */
    protected boolean unitWeightErrors;

    /** Rejection level for measurements to be included in calculation. */
    protected double offsetMeasurementRejectionLevel;

    /** The array of initial parameters used to calculate the NU model. */
    protected double[] initialParametersGiven;

    /**
     * Constructor. Reads unitWeightErrors and the offset measurement rejection
     * level from the properties file and does other initialisation.
     */
    public BiasNonUniformityAlgo() {
        // Both properties are read before init(), so subclasses may use them there.
        this.unitWeightErrors = PropertyLoader.getPropertyAsBoolean(BiasNonUniformityAlgo.class.getCanonicalName() + ".unitWeightErrors");
        this.offsetMeasurementRejectionLevel = PropertyLoader.getPropertyAsDouble(BiasNonUniformityAlgo.class
                .getCanonicalName() + ".offsetMeasurementRejectionLevel");
        this.status = Status.UNDEFINED;
        // Called from the constructor, so subclass field initialisers have not run yet when init()
        // executes.
        init();
    }

    /**
     * Contains implementation specific initialisation, called by the
     * constructor. Must also initialise required inputs number.
     */
    protected abstract void init();

    /**
     * Sets the calibrators from which the model will be computed. The calibrator
     * batch must not be null; a warning is logged if it contains no calibrators.
     * 
     * @param inputCalibs
     *            is the Calibrator to be added to the table.
     * @throws NullPointerException
     *             if input is null.
     */
    public final void setCalibs(final CalibratorBatch inputCalibs) {

        // Checked first, since every derived field below is read from the batch.
        if (inputCalibs == null) {
            throw new NullPointerException("inputCalibs is null!");
        }

        // An empty batch is still accepted and counts as a valid input.
        if (inputCalibs.getNuCalibrators().length < 1) {
            logger.warn("Calibrator[] contains no elements!");
        }

        this.calibs = inputCalibs;
        this.ccdRow = CCD_ROW.getCcdRow(this.calibs.getCcdRow());
        this.ccdStrip = CCD_STRIP.getCcdStrip(this.calibs.getCcdStrip());
        this.binAl = this.calibs.getBinningAl();
        this.binAc = this.calibs.getBinningAc();
        // The instrument depends on both strip and row, so both must be resolved first.
        this.instrument = this.ccdStrip.getInstrument(this.ccdRow);
        this.modeFlag = BiasNonUniformityUtils.getModeFlag(this.instrument, this.binAl);

        // Each setter counts one input; calling the same setter twice counts twice and can skip
        // past or reach the required count wrongly.
        updateStatus(1);
    }

    /**
     * Sets the bias manager to be used in this algorithm.
     * 
     * @param manager
     *            {@link BiasPrescanManager}
     */
    public final void setBiasManager(final BiasPrescanManager manager) {
        this.biasManager = manager;
        // A null manager is accepted and still counted as an input.
        updateStatus(1);
    }

    /**
     * Changes the status to {@link Status#DEFAULT} and performs the
     * implementation specific setting of algorithm fields.
     */
    public final void setDefaultAttributes() {

        this.status = Status.DEFAULT;
        // Status becomes DEFAULT before the subclass sets fields, and the input counter is left as
        // is.
        setAlgorithmFields();

    }

    /**
     * Perform implementation specific setting of algorithm fields.
     */
    protected abstract void setAlgorithmFields();

    /**
     * Gets the status of the algorithm. A description of what constitutes a
     * "ready", "default" etc can be found with the {@link Status} class. The
     * algorithm immediately after its construction will have
     * {@link Status#UNDEFINED}.
     *
     * @return status for the calculator
     */
    public final Status getStatus() {

        return this.status;
    }

    /**
     * Updates the status field of the algorithm whenever an attribute fulfilled
     * its type of input requirement. This is done by increasing an internal
     * counter with the numOfInputs and if status is {@link Status#DEFAULT} or
     * {@link Status#UNDEFINED} and number of inputs set since last reset or
     * instantiation is equal to algo's required inputs it changes status to
     * {@link Status#READY}.
     *
     * @param numOfInputs
     *            number of required params fulfilled by the method calling this
     *            method
     */
    protected final void updateStatus(final int numOfInputs) {

        // Counter is never decremented except by reset().
        this.numOfValidSetInputs += numOfInputs;

        // Status moves to READY only on exact equality and only from DEFAULT or UNDEFINED, so
        // overshooting the count never reaches READY.
        if ((this.status == Status.DEFAULT || this.status == Status.UNDEFINED) && this.numOfValidSetInputs == this.numRequiredInputs) {
            this.status = Status.READY;
        }

        if (this.logger.isTraceEnabled()) {
            this.logger.trace("Impl class: " + getClass().getSimpleName() + " Current Status: " + this.status + " Num of set inputs: "
                    + this.numOfValidSetInputs + " Required: " + this.numRequiredInputs);
        }

    }

    /**
     * Returns the prescan value from the manager for the testing time given by
     * the input Calibrator. On the first call it also estimates the average
     * prescan ADU error.
     *
     * @param c
     *            is the Calibrator or Datapoint for which the prescan level is
     *            computed. The only attribute needed from the Calibrator is its
     *            testing time.
     * @return prescan level.
     */
    protected double getPrescanLevel(final Calibrator c) {

        final BiasRecordHandler handler = this.biasManager.getHandlerForTimeAndDevice(c.getTimeStamp(), Device.of(this.ccdRow, this.ccdStrip));
        final double rms = handler.getRecord().getFitRms();
        final int numDataPoints = handler.getRecord().getNumDataPoints();
        // Requires a bias manager; without one this throws NullPointerException.
        final double prescanLevel = handler.getInstantaneousBias(c.getTimeStamp(), null);

        // estimate the typical prescan rms only once
        if (Float.isNaN(this.avPrescanAduError)) {
            // Standard error of the fit mean, e.g. rms 2.0 over 16 points gives 0.5; zero points
            // give infinity, not NaN.
            this.avPrescanAduError = (float) (rms / Math.sqrt(numDataPoints));
            if (Float.isNaN(this.avPrescanAduError)) {
                // A NaN result, e.g. from a NaN rms, is stored as 0 so the estimate is not
                // recomputed.
                this.avPrescanAduError = 0.0f;
            }
        }
        return prescanLevel;
    }

    /**
     * Determines the indexes of all the calibrators in the input array which
     * are in a new sequence (first one, the first, is not included). The
     * calibrators belong to the same sequence if they have the same sequence id
     * (same attribute).
     *
     * @param calsTemp
     *            the calibrators of which one would like to retrieve the
     *            indexes of the first of each new sequency (the first one in
     *            the array is not included). The assumption is that the
     *            calibrators are sorted by sequence id (which means that all the
     *            calibrators belonging to the same sequence are gathered and not
     *            randomly sorted, see {@link CalibratorSequenceComparator}).
     * @return the list of integers representing the indexes of these
     *         calibrators.
     */
    protected List<Integer> getNewSequencesIndexes(final Calibrator[] calsTemp) {

        final List<Integer> newSequencesIndex = new ArrayList<Integer>();
        Calibrator currCal;
        // Requires a non-empty array; index 0 never appears in the result because it matches its
        // own id.
        int currentSequence = calsTemp[0].getSequenceId();
        // the calsTemp are sorted by sequence
        for (int i = 0; i < calsTemp.length; i++) {
            currCal = calsTemp[i];
            if (isNewSequence(currCal, currentSequence)) {
                currentSequence = currCal.getSequenceId();
                newSequencesIndex.add(i);
            }
        }
        return newSequencesIndex;
    }

    /**
     * Tells if the input calibrator belongs to a new sequence, by checking
     * whether its sequence id is different from the input sequence Id.
     *
     * @param currCal
     *            the Calibrator to check.
     * @param currentSequence
     *            the sequence id to check.
     * @return a boolean: true if the calibrator belongs to a new sequence.
     */
    protected boolean isNewSequence(final Calibrator currCal, final Integer currentSequence) {

        // Compares as int, so a null currentSequence throws NullPointerException.
        return currCal.getSequenceId() != currentSequence.intValue();
    }

    /**
     * Resets the parameters to be computed, allowing inputs to be re-entered.
     * Other parameters not set in this method are set after the call to
     * {@link #init}.
     */
    @Override
    public void reset() {

        this.calibs = null;
        this.biasManager = null;

        this.chiSquared = 0.0;
        this.covar = null;
        this.lookUpTable = null;
        this.numObs = 0;
        this.rmsResidual = 0.0;
        this.numOfValidSetInputs = 0;
        this.status = Status.UNDEFINED;

        this.instrument = null;
        this.modeFlag = false;
        this.ccdRow = null;
        this.ccdStrip = null;

        // -128 marks the binning as unset until setCalibs runs again.
        this.binAl = -128;
        this.binAc = -128;

        // Called last so the subclass can set numRequiredInputs and its own defaults again.
        init();
    }

    /**
     * Sort the input Calibrators using the {@link CalibratorSequenceComparator}.
     * 
     * @param calList
     *            List of Calibrator objects to sort.
     */
    protected void sortCalibrators(final Calibrator[] calList) {

        final CalibratorSequenceComparator comparator = new CalibratorSequenceComparator();
        // Sorts in place, so the caller's array order changes.
        Arrays.sort(calList, comparator);
    }

    /**
     * Test if the PreScan level for a measurement is less than the rejection
     * level, in which case it is not rejected.
     *
     * @param offsetLevel
     *            the PreScan level to test.
     * @return a boolean, true if measurement is valid (less than the rejection
     *         level).
     */
    protected boolean isMeasurementLevelValid(final double offsetLevel) {

        boolean isValid = true;
        // The limit itself is rejected; NaN levels compare false and pass as valid.
        if (offsetLevel >= this.offsetMeasurementRejectionLevel) {
            isValid = false;
        }
        return isValid;
    }

    public byte getCcdStripNumber() {
        if (calibs != null) {
            return calibs.getCcdStrip();
        }
        // 0 is returned when no calibrators have been set.
        return 0;
    }

}
