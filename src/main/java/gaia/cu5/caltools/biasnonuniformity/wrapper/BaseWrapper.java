package gaia.cu5.caltools.biasnonuniformity.wrapper;

import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.CalibratorBatch;
import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.CommonBaselineParam;
import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.DeviceParam;
import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.FlushParam;
import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.GlitchParam;
import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.IntraTdiPhaseAnomalyParam;
import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.Status;
import gaia.cu1.mdb.cu3.fl.dm.BiasNUCalibrationLibrary;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu5.caltools.bias.manager.BiasPrescanManager;
import gaia.cu5.caltools.biasnonuniformity.algo.CommonBaselineModel;
import gaia.cu5.caltools.biasnonuniformity.algo.FlushModel;
import gaia.cu5.caltools.biasnonuniformity.algo.GlitchModel;
import gaia.cu5.caltools.biasnonuniformity.algo.ItpaLutGenerator;
import gaia.cu5.caltools.infra.Algorithm;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Bias NU Wrapper base class which deals with the common initializations
 * required by any type of NonUniformity parameter (i.e. Glitch/Flush/CB).
 *
 * @param <DPARAM>
 *            The class type (extending DeviceParam) containing the parameters
 *            of the entity for which the onboard parameters are calculated.
 *            Normally this is a DeviceParam but in the special case of ITPA Wrapper it is an
 *            ItpaPeriod
 * @param <FPARAM>
 *            The class type (extending FlushParam) containing the Flush
 *            parameters of a device.
 * @param <GPARAM>
 *            The class type (extending GlitchParam) containing the Glitch
 *            parameters which might be included in the Flush Calibrator.
 * @param <CPARAM>
 *            The class type (extending CommonBaselineParam) containing the
 *            Common Baseline parameters.
 * @param <ITPAPARAM>
 *            The class type (extending IntraTdiPhaseAnomalyParam) containing the Intra
 *            TDI Phase anomaly parameters.
 * @param <FMODEL>
 *            The type of the flush model (extending FlushModel)
 * @param <GMODEL>
 *            The type of the glitch model (extending GlitchModel)
 * @param <CBMODEL>
 *            The type of the common base line model (extending
 *            CommonBaselineModel)
 * @param <ITPALUTGENERATOR>
 *            The type of the Itpa Model (extending ItpaLutGenerator).
 */
public abstract class BaseWrapper<DPARAM extends DeviceParam, FPARAM extends FlushParam, GPARAM extends GlitchParam, CPARAM extends CommonBaselineParam, ITPAPARAM extends IntraTdiPhaseAnomalyParam, FMODEL extends FlushModel<FPARAM, GPARAM, CPARAM>, GMODEL extends GlitchModel<FPARAM, GPARAM, CPARAM>, CBMODEL extends CommonBaselineModel<CPARAM>, ITPALUTGENERATOR extends ItpaLutGenerator<CPARAM, FPARAM, GPARAM, ITPAPARAM>>
		implements Algorithm {

	/** Logger for this class */
	protected final Logger logger;

	/** Set that contains all the calibration batches required. */
	protected final ArrayList<CalibratorBatch> calibBatches = new ArrayList<CalibratorBatch>();

	/** Bias manager that models the effect of the bias voltages */
	protected BiasPrescanManager biasManager;

	/** Reversion lib used in case we need to extend the end time */
	protected BiasNUCalibrationLibrary reversionBiasNuLib;

	/** List used to set the Common Baseline models */
	protected ArrayList<CBMODEL> commonBaselineModels = new ArrayList<CBMODEL>();

	/** List used to set the Flush models */
	protected ArrayList<FMODEL> flushModels = new ArrayList<FMODEL>();

	/** List used to set the Glitch models */
	protected ArrayList<GMODEL> glitchModels = new ArrayList<GMODEL>();

	/** ITPA LUT generator */
	protected ITPALUTGENERATOR itpaLutGenerator;

	/** List of DeviceParam obtained for each calibration batch */
	protected ArrayList<DPARAM> deviceParams = new ArrayList<DPARAM>();

	/** Origin of the DeviceParam */
	protected String origin = "Unknown";

	/** Status of the wrapper */
	protected Status status = Status.UNDEFINED;

	/** Flush Calibrator class */
	protected Class<FMODEL> flushModelImplClass;

	/** Glitch Calibrator class */
	protected Class<GMODEL> glitchModelImplClass;

	/** Common baseline Calibrator class */
	protected Class<CBMODEL> commonBaselineModelImplClass;

	/** Itpa Generator class */
	protected Class<ITPALUTGENERATOR> itpaLutGeneratorImplClass;

	/** Device param class */
	protected Class<DPARAM> deviceParamClass;
	
	/**
	 * Algorithm's algorithm name
	 */
	protected static final String ALGO_NAME = "Bias Non Uniformity Wrapper (Glitch,Flush,CommonBaseline)";

	/**
	 * Constructor. This is called by concrete subclasses.
	 */
	public BaseWrapper() {

		// The logger is taken from the runtime class, so log output is tagged with the concrete
		// subclass rather than BaseWrapper.
		this.logger = LoggerFactory.getLogger(this.getClass());

	}

	/**
	 * Sets the origin String
	 *
	 * @param origin
	 *            The String
	 */
	public final void setOrigin(final String origin) {
		// The origin must be set before setUpDeviceParamGenericValues is called. Otherwise device
		// params are stamped with "Unknown".
		this.origin = origin;
	}

	/**
	 * Set the CalibratorBatches.
	 *
	 * @param inputCalibBatches
	 *            the reference batches containing the data to set the models.
	 */
	public void setCalibBatches(final Collection<CalibratorBatch> inputCalibBatches) {

		// Batches are appended to any already held, never replaced. Calling this again without
		// cleanUp or reset will accumulate duplicate batches.
		this.calibBatches.addAll(inputCalibBatches);

		if (this.logger.isTraceEnabled()) {
			this.logger.trace(this.calibBatches.size() + " CalibratorBatches have been added. Done!");
		}

		// Set the status.

		if (this.biasManager != null) {
			// The status becomes READY only once both the batches and a bias manager are present.
			// setBiasManager applies the mirror check, so the two calls can come in either order.
			// An empty input collection still leads to READY here if a manager is already set.
			this.status = Status.READY;
		}
	}

	/**
	 * Input the DeviceParams for this wrapper. This operation takes place when
	 * an Algorithm has been run by a host ExecutionUnit and it wants to reset
	 * the calibration process internal state. This operation is voluntary to
	 * clean the memory. Hence, when the parameters are set externally, any
	 * previous internal results are cleaned up to release memory.
	 *
	 * Drawback: a re-run is unwanted/impossible if you have called this
	 * operation since results are cleaned.
	 *
	 * Implementors should prepare the parameters to be accessible from
	 * <code>getDeviceParams()</code>.
	 *
	 * @param inputDeviceParams
	 *            the DeviceParams to set.
	 */
	public final void setDeviceParams(final Collection<DPARAM> inputDeviceParams) {
		// The params are added before cleanUp, which clears only the models and batches, so the
		// new params survive. Params from any earlier run are replaced.
		this.deviceParams.clear();
		this.deviceParams.addAll(inputDeviceParams);
		cleanUp();
		// SUCCEEDED is forced even though no modelling has run. The batches are gone after
		// cleanUp, so processing cannot be run again.
		status = Status.SUCCEEDED;
	}

	/**
	 * Set the BiasPrescanManager, to be used to model the bias voltages.
	 *
	 * @param biasPrescanManager
	 *            The {@link BiasPrescanManager}
	 */
	public void setBiasManager(final BiasPrescanManager biasPrescanManager) {
		// Passing null does not reset the status. If batches are present, the status becomes READY
		// even with a null manager.
		this.biasManager = biasPrescanManager;
		// Set the status.
		if (!this.calibBatches.isEmpty()) {
			this.status = Status.READY;
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see gaia.cu5.caltools.infra.Algorithm#reset()
	 */
	@Override
	public void reset() {
		// cleanUp runs before the params are cleared. After this call, setCalibBatches and
		// setBiasManager must both be called again before the status returns to READY.
		cleanUp();
		deviceParams.clear();
		this.biasManager = null;
		status = Status.UNDEFINED;
	}

	/**
	 * @return the deviceParams
	 */
	public final Collection<DPARAM> getDeviceParams() {
		// Return a copy of the internal list to prevent any changes made from
		// the outside to
		// affect the contents of the internal list.
		return new ArrayList<DPARAM>(this.deviceParams);
	}

	/**
	 * @return the status
	 */
	public final Status getStatus() {
		// The status moves from UNDEFINED to READY once batches and a manager are set, to
		// SUCCEEDED when setDeviceParams is called, and back to UNDEFINED on reset.
		return this.status;
	}

	/**
	 * @return the algorithmName
	 */
	@Override
	public final String getAlgorithmName() {
		return ALGO_NAME;
	}

	/**
	 * Clean the internal state of the algorithm to release memory if any
	 */
	protected final void cleanUp() {

		// The models are reset before the batches are cleared. resetModels dereferences
		// itpaLutGenerator, so that field must be set before cleanUp, reset or setDeviceParams are
		// called, or a NullPointerException follows.
		resetModels();
		this.calibBatches.clear();
	}

	/**
	 * Resets the models
	 */
	protected void resetModels() {
		// The model lists are left populated; each model only has reset called on it. The same
		// model instances are reused across batches.
		if (this.logger.isTraceEnabled()) {
			this.logger.trace("Resetting models...");
		}
		for (final GMODEL gModel : this.glitchModels) {
			gModel.reset();
		}
		for (final FMODEL fModel : this.flushModels) {
			fModel.reset();
		}
		for (final CBMODEL cbModel : this.commonBaselineModels) {
			cbModel.reset();
		}
		// Unlike the model lists, the ITPA generator is a single instance and has no null check.
		this.itpaLutGenerator.reset();
	}
	
	/**
	 * Fills the model lists.
	 *
	 * @param startIndex
	 * @param endIndex
	 * @param batchIndex
	 */
	protected abstract void populateListsWithModels(final int startIndex, int endIndex, final int batchIndex);
	
	/**
	 * Sets up the generic values of the {@link DeviceParam}
	 *
	 * @param dp  Device parameter to set up
	 * @param gain  The gain of the CALIBRATIONBATCH
	 * @param batch The CALIBRATIONBATCH
	 */
	protected void setUpDeviceParamGenericValues(final DPARAM dp, final float gain, final CalibratorBatch batch) {
		// Identity fields and binning are copied from the batch, so each device param maps to
		// exactly one batch.
		dp.setCcdRow(batch.getCcdRow());
		dp.setCcdStrip(batch.getCcdStrip());
		dp.setBinningAc(batch.getBinningAc());
		dp.setBinningAl(batch.getBinningAl());
		dp.setOrigin(this.origin); // set origin which has been set by the
									// method BaseWrapper.setOrigin
		dp.setStartTime(batch.getTStart());
		// The end time starts open-ended at Long.MAX_VALUE. The glitch and flush setup methods are
		// expected to shorten it where needed.
		dp.setEndTime(Long.MAX_VALUE);// it is set to the maximum. The affected
										// end times are altered afterwards,
										// where
										// necessary
		dp.setAlMin(batch.getTStart()); // Used to check if anomaly is covered
										// or not
		dp.setAlMax(batch.getTEnd()); // Used to check if anomaly is covered or
										// not
		dp.setAcMin(0);
		// The AC range is always fixed at 0 to 2000, whatever the binning of the batch.
		dp.setAcMax(2000.0F);
		dp.setGain(gain);
		// The creation date is the wall-clock time in milliseconds, so two runs on the same data
		// produce params that differ in this field.
		dp.setCreationDate(Calendar.getInstance().getTimeInMillis());

		if (this.logger.isTraceEnabled()) {
			this.logger.trace("Writting device param generic values, for device: " + CCD_ROW.getCcdRow(dp.getCcdRow())
					+ "," + CCD_STRIP.getCcdStrip(dp.getCcdStrip()) + ",binning al: " + dp.getBinningAl()
					+ ",binning ac: " + dp.getBinningAc() + ", from tStart: " + dp.getStartTime() + " to tEnd: "
					+ dp.getEndTime() + " with solutionId " + dp.getSolutionId() + " and origin " + dp.getOrigin());
		}
	}

	/**
	 * @return The number of models which will be setup
	 *         per set of calibrator batches
	 */
	public abstract int getModelNumber();

	/**
	 * Calls the methods invokeFlushModel, invokeGlitchModel and
	 * invokeCommonBaseline as appropriate and then sets up the modelled data to
	 * the DeviceParam
	 *
	 * @param batch  Reference calibration batch being used
	 * @param t Current time where the modelling is performed
	 * @param dp  Device parameter where to set the modelled data
	 */
	protected abstract void invokeModelsAndSetUpDeviceParam(CalibratorBatch batch, int t, DPARAM dp);

	/**
	 * Invokes the Flush model and sets up the output parameters
	 *
	 * @param batch Reference calibration batch being used
	 * @param commonBaselineParams Output parameter
	 * @param glitchParams  Output parameter
	 * @return  Flags produced by the flush modelling
	 */
	protected abstract boolean[] setUpFlushModels(final CalibratorBatch batch,
			final Collection<CPARAM> commonBaselineParams, final Collection<GPARAM> glitchParams);

	/**
	 * Invokes the glitch model and sets up the output parameters
	 *
	 * @param batch
	 *            Reference calibration batch being used
	 * @param flushLagTdiBetweenAfs
	 *            The lag in TDIs between the two AF's (between the 
	 * 		initial values of the two AF's)
	 * @param commonBaselineParams
	 *            Output parameter
	 * @param fparam
	 *            The flush parameters
	 */
	protected abstract void setUpGlitchModels(final CalibratorBatch batch, int flushLagTdiBetweenAfs,
			final Collection<CPARAM> commonBaselineParams,
			final FPARAM fparam);

	/**
	 * Sets up the glitches to the device param and performs the necessary checks for the end time
	 *
	 * @param dp deviceParam
	 * @param glitchParams parameters to add to the device param
	 */
	protected abstract void setUpDeviceParamGlitches(final DPARAM dp, final Collection<GPARAM> glitchParams);

	/**
	 * Sets up the common baselines to the device param
	 *
	 * @param dp deviceParam
	 * @param commonBaselineParams parameters to add to the device param
	 */
	protected abstract void setUpDeviceParamCommonBaselines(final DPARAM dp,
			final Collection<CPARAM> commonBaselineParams);

	/**
	 * Sets up the flushes to the device param and performs the necessary checks for the end time
	 *
	 * @param dp deviceParam
	 * @param flushParams parameters to add to the device param
	 */
	protected abstract void setUpDeviceParamFlushes(final DPARAM dp, final Collection<FPARAM> flushParams);

	/**
	 * Sets up the ITPA parameters to the device param
	 *
	 * @param dp deviceParam
	 * @param itpaParam parameters to add to the device param
	 */
	protected abstract void setUpDeviceParamItpa(final DPARAM dp, ITPAPARAM itpaParam);

	/**
	 * Sets up the device parameters of type DPARAM and makes the necessary
	 * override of the end time to be able to preserve the calibration batches
	 * which are a one time only calibrations from the DB
	 *
	 * @param dp deviceParam
	 * @param batch The reference CalibratorBatch used to set up the device param
	 *            
	 * @param gain
	 *            The gain used for the calibration
	 * @param commonBaselineParams
	 *            The CommonBaselineParams which need to be set up
	 * @param glitchParams
	 *            The Glitch parameters which need to be set up
	 * @param flushParams
	 *            The Flush parameters which need to be set up
	 * @param itpaParam
	 *            The ITPA parameters which need to be set up
	 */
	protected void setUpDeviceParam(final DPARAM dp, final CalibratorBatch batch, final float gain,
			final Collection<CPARAM> commonBaselineParams, final Collection<GPARAM> glitchParams,
			final Collection<FPARAM> flushParams, final ITPAPARAM itpaParam) {

		// The generic values must be written first, because the glitch and flush setup methods
		// then adjust the end time that this step sets to Long.MAX_VALUE.
		setUpDeviceParamGenericValues(dp, gain, batch);

		// Copy common baslines, glitches and flush parameters
		if (this.logger.isTraceEnabled()) {
			this.logger.trace("Setting the common baseline, glitch and flush" + " parameters to the DeviceParam");
		}

		// Common baselines are set before the flushes and glitches, which may check or alter the
		// end time. ITPA is set last.
		setUpDeviceParamCommonBaselines(dp, commonBaselineParams);
		setUpDeviceParamFlushes(dp, flushParams);
		setUpDeviceParamGlitches(dp, glitchParams);
		setUpDeviceParamItpa(dp, itpaParam);
	}

	/**
	 * Calls the initialization ( {@link CommonBaselineModel#reset()} ) along
	 * with the setting of the required parameters
	 * ({@link CommonBaselineModel#setCalibs(CalibratorBatch)} and
	 * {@link CommonBaselineModel#setBiasManager(BiasPrescanManager)} ) to all
	 * the models specified at the commonBaslineModels set. This method is to be
	 * called multiple times. It should be called every time the initialization
	 * and the setting of the appropriate parameters is required.
	 *
	 * @param batch
	 *            Reference calibration batch being used
	 */
	protected void setUpCommonBaselineModels(final CalibratorBatch batch) {
		// This counter is used only in the trace output.
		int numOfCommonBaselineModels = 0;
		for (final CBMODEL cbModel : this.commonBaselineModels) {

			if (this.logger.isTraceEnabled()) {
				this.logger.trace("Setting up Common Baseline model: " + numOfCommonBaselineModels);
			}
			// Reset the model so it can be reused during the sequence
			// of calibrations
			cbModel.reset();
			// Each model is reset before setCalibs and setBiasManager are applied, so nothing from
			// the previous batch carries over into this one. This method is meant to be called
			// once per batch.
			cbModel.setCalibs(batch);
			// The current biasManager is passed even if it is null, so setBiasManager should be
			// called before this method.
			cbModel.setBiasManager(this.biasManager);
			numOfCommonBaselineModels++;
		}

	}
}
