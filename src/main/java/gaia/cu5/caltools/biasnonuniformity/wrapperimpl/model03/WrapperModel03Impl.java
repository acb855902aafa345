package gaia.cu5.caltools.biasnonuniformity.wrapperimpl.model03;

import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.CalibratorBatch;
import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.CommonBaselineParam02;
import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.DeviceParam03;
import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.DeviceParamStatus;
import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.FlushParam02;
import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.GlitchParam02;
import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.IntraTdiPhaseAnomalyParam03;
import gaia.cu1.mdb.cu3.id.dm.BiasRecordDt;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu1.tools.satellite.definitions.INSTRUMENT;
import gaia.cu1.tools.util.props.PropertyLoader;
import gaia.cu5.caltools.biasnonuniformity.algo.model02.FlushModel02;
import gaia.cu5.caltools.biasnonuniformity.algo.model02.GlitchModel02;
import gaia.cu5.caltools.biasnonuniformity.util.BiasNonUniformityUtils;
import gaia.cu5.caltools.biasnonuniformity.util.DeviceParam03Utils;
import gaia.cu5.caltools.biasnonuniformity.util.DeviceParamUtils;
import gaia.cu5.caltools.biasnonuniformity.util.GateActivationAnomalyUtils;
import gaia.cu5.caltools.biasnonuniformity.wrapper.model03.WrapperModel03;
import gaia.cu5.caltools.infra.dataset.Device;
import gaia.cu5.caltools.util.TimeUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Class for third AL
 * 
 * @param DPARAM
 *            device parameter to be returned, has to extend type
 *            {@link DeviceParam03}
 *
 */
public class WrapperModel03Impl<DPARAM extends DeviceParam03> extends WrapperModel03<DPARAM> {

    private static final String ALGO_VERSION = "01";

    /**
     * Creates a wrapper for the supplied device parameter class
     * 
     * @param deviceParameterInterfaceClass
     *            the class object for the device parameters
     */
    public WrapperModel03Impl(Class<DPARAM> deviceParameterInterfaceClass) {

        super(deviceParameterInterfaceClass);

    }

    @Override
    protected void setUpDeviceParamGlitches(DPARAM dParam, Collection<GlitchParam02> glitches) {

        // Set up of the glitches, from existing device parameter
        Collection<GlitchParam02> collectionOfGparams = new ArrayList<>();
        // Parameters already on the device parameter are kept and the new glitches appended after
        // them, so repeated calls accumulate rather than replace.
        if (dParam.getGlitches() != null) {
            collectionOfGparams.addAll(Arrays.asList(dParam.getGlitches()));
        }
        collectionOfGparams.addAll(glitches);

        dParam.setGlitches(collectionOfGparams.toArray(new GlitchParam02[collectionOfGparams.size()]));
    }

    @Override
    protected void setUpDeviceParamCommonBaselines(DPARAM dParam, Collection<CommonBaselineParam02> commonBaselines) {

        // Set up of the common baselines, from existing device parameter
        Collection<CommonBaselineParam02> collectionOfCBparams = new ArrayList<>();
        if (dParam.getCommonBaseline() != null) {
            collectionOfCBparams.addAll(Arrays.asList(dParam.getCommonBaseline()));
        }
        collectionOfCBparams.addAll(commonBaselines);

        // The offset is applied to every baseline in the merged collection, including ones already
        // on the device parameter, so calling this twice shifts those twice.
        if (gateOffsetsShouldbeApplied()) {

            Device device = Device.of(CCD_ROW.getCcdRow(dParam.getCcdRow()), CCD_STRIP.getCcdStrip(dParam.getCcdStrip()));

            // pack gate offset and its error into a new object
            double[] gateOffsetAndError = { 0.0, 0.0 };

            // With no prescans supplied the offset comes from the fixed table for this device and
            // the parameter start time; otherwise it is derived from the prescans.
            if (listOfPrescansForGateOffsetDetermination.isEmpty()) {

                logger.info(
                        "Applying calibration gate mode offset to common baseline from the file of fixed values.");

                gateOffsetAndError = GateActivationAnomalyUtils.getGateModeOffsetAndError(device, dParam.getStartTime());
            } else {

                logger.info(
                        "Applying calibration gate mode offset to common baseline from prescan offsets.");

                gateOffsetAndError = GateActivationAnomalyUtils
                        .getGateModeOffsetAndErrorFromPrescans(listOfPrescansForGateOffsetDetermination, device);

                // A zero error is taken as the sign that no offset could be derived; only a
                // warning follows and the offset value is still added.
                if (gateOffsetAndError[1] == 0.0) {
                    logger.warn("Could not determine a gate mode offset for device "+device);
                }
            }

            for (CommonBaselineParam02 cbp : collectionOfCBparams) {
                // Only apply as a shift to the scalar component. Hence the -1
                double[] cbpCoeffs = cbp.getCoeffs();
                // The last coefficient is the scalar term; for coefficients {a, b, c} with an
                // offset of 2.0 only c changes, to c + 2.0. The array is changed in place.
                int scalarComponentIdx = cbpCoeffs.length - 1;
                cbpCoeffs[scalarComponentIdx] += gateOffsetAndError[0];
            }

        }

        dParam.setCommonBaseline(collectionOfCBparams.toArray(new CommonBaselineParam02[0]));
    }

    /**
     * Checks the property deciding whether gate offsets are applied.
     * @return whether to apply offsets.
     */
    private boolean gateOffsetsShouldbeApplied() {

        // An undefined property leaves the result false, so offsets are applied only when the
        // property is explicitly true.
        boolean result = false;

        // Property to determine whether gate offsets should be applied to the baselines.
        String key = WrapperModel03Impl.class.getName()+".gateOffsetsShouldBeApplied";

        if (PropertyLoader.isDefined(key)) {
            result = PropertyLoader.getPropertyAsBoolean(key);
        }

        // The property is read and logged on every call, so each device setup repeats these
        // messages.
        if (result) {
            logger.info("Gate offsets will be applied to calibration baselines.");
        } else {
            logger.warn("Gate offsets will NOT be applied to calibration baselines:");
            logger.warn(key+"="+result);
            logger.warn("Property is defined? : "+PropertyLoader.isDefined(key));
        }

        return result;

    }

    @Override
    protected void setUpDeviceParamFlushes(DPARAM dParam, Collection<FlushParam02> flushes) {

        // Set up of the flushes, from existing device parameter
        Collection<FlushParam02> collectionOfFparams = new ArrayList<>();
        if (dParam.getFlushes() != null) {
            collectionOfFparams.addAll(Arrays.asList(dParam.getFlushes()));
        }
        collectionOfFparams.addAll(flushes);
        dParam.setFlushes(collectionOfFparams.toArray(new FlushParam02[0]));
    }

    @Override
    protected void setUpDeviceParamItpa(DPARAM dParam, IntraTdiPhaseAnomalyParam03 itpa) {

        // Set up of the ITPA LUT coefficients
        dParam.setIntraTdiPhaseAnomaly(itpa);
    }

    /**
     * Flush models set up
     * 
     * @param batch
     *            underlying calibrator batch
     * @param cParams
     *            list of {@link CommonBaselineParam02}
     * @param gParams
     *            list of {@link GlitchParam02}
     * @return flags telling which flush models are to be invoked
     */
    @Override
    protected boolean[] setUpFlushModels(CalibratorBatch batch, Collection<CommonBaselineParam02> cParams,
            Collection<GlitchParam02> gParams) {

        CCD_ROW ccdRow = CCD_ROW.getCcdRow(batch.getCcdRow());
        CCD_STRIP ccdStrip = CCD_STRIP.getCcdStrip(batch.getCcdStrip());
        INSTRUMENT instrument = ccdStrip.getInstrument(ccdRow);
        // One flag per flush model; every model is set up and flagged true, so all are invoked.
        boolean[] invoke = new boolean[flushModels.size()];
        int numOfFlushModel = 0;

        for (FlushModel02 fModel : flushModels) {
            if (logger.isTraceEnabled()) {
                logger.trace("Setting up Flush model: " + numOfFlushModel);
            }
            fModel.reset();
            fModel.setCalibs(batch);
            fModel.setBiasManager(biasManager);
            // Each model gets its own copy of the lists, so changes made by one model do not reach
            // the caller or other models.
            fModel.setCommonBaselineParam(new ArrayList<>(cParams));
            fModel.setGlitchParam(new ArrayList<>(gParams));
            // An instrument with no stored flush parameters passes null to the model.
            fModel.setInitialModelParams(flushInitParams.get(instrument));
            invoke[numOfFlushModel] = true;
            numOfFlushModel++;
        }
        return invoke;
    }

    /**
     * Glitch models set up
     * 
     * @param batch
     *            underlying calibrator batch
     * @param cParams
     *            list of {@link CommonBaselineParam02}
     * @param maxGlitches
     *            number of glitch models to setup
     * @param fParam
     *            {@link FlushParam02}
     */

    @Override
    protected void setUpGlitchModels(CalibratorBatch batch, int maxGlitches, Collection<CommonBaselineParam02> cParams,
            FlushParam02 fParam) {

        CCD_ROW ccdRow = CCD_ROW.getCcdRow(batch.getCcdRow());
        CCD_STRIP ccdStrip = CCD_STRIP.getCcdStrip(batch.getCcdStrip());
        INSTRUMENT instrument = ccdStrip.getInstrument(ccdRow);

        // set up as many glitch models as requested
        for (int numOfGlitchModel = 0; numOfGlitchModel < maxGlitches; numOfGlitchModel++) {
            GlitchModel02 gModel = glitchModels.get(numOfGlitchModel);
            if (logger.isTraceEnabled()) {
                logger.trace("Setting up Glitch model: " + numOfGlitchModel + " with glitch number: "
                        + numOfGlitchModel);
            }
            gModel.reset();
            gModel.setCalibs(batch);
            gModel.setBiasManager(biasManager);
            gModel.setCommonBaselineParam(new ArrayList<>(cParams));
            gModel.setGlitchNumber(numOfGlitchModel);
            // The caller passes null here because glitches are fitted before the flush model runs.
            gModel.setFlushParam(fParam);
            gModel.setInitialModelParams(glitchInitParams.get(instrument));
        }
    }

    /**
     * Setup models and invoke them.
     * 
     * Flow of invoking models is as follows:<br/>
     * 1. common baseline model(s)<br/>
     * 2. glitch model(s)<br/>
     * 3. flush model<br/>
     * 4. ITPA
     * 
     * All the parameters gathered from the models are collected together to form
     * the device parameter object that is stored in this wrapper.
     * 
     * @param batch
     * @param maxGlitches
     * @param deviceParam
     */
    @Override
    protected void invokeModelsAndSetUpDeviceParam(CalibratorBatch batch, int maxGlitches, DPARAM deviceParam) {

        CCD_ROW ccdRow = CCD_ROW.getCcdRow(batch.getCcdRow());
        CCD_STRIP ccdStrip = CCD_STRIP.getCcdStrip(batch.getCcdStrip());
        long tStart = batch.getTStart();
        long tEnd = batch.getTEnd();

        // When the gate configuration at tStart is unsuitable, default parameters are copied in
        // and relabelled to this batch's time span instead of running the models.
        if (!BiasNonUniformityUtils.isGateActivationSuitable(ccdRow.getCcdRowNumber(), ccdStrip.getCcdStripNumber(),
                tStart)) {

            deviceParam.setCcdRow(ccdRow.getCcdRowNumber());
            deviceParam.setCcdStrip(ccdStrip.getCcdStripNumber());
            boolean ok = DeviceParam03Utils.copyDefaultDeviceParameters(deviceParam);

            Device device = DeviceParamUtils.getDevice(deviceParam);
            logger.info("N.B.: attempt to calibrate device " + device.toString() + " at OBMT rev "+
                        TimeUtil.getObmtRev(tStart)+" with fewer than all gates permanently active.");

            if (ok) {

                // The start time still holds the copied default's time here; it is overwritten
                // just below, so this message must stay before setStartTime.
                logger.info("Calibration will default to that at OBMT rev "+
                        TimeUtil.getObmtRev(deviceParam.getStartTime()));

                deviceParam.setStartTime(tStart);
                deviceParam.setEndTime(tEnd);

                deviceParam.setStatus(DeviceParamStatus.MEASURED_REVERTED);

                // deviceParam now holds the default calibration, so no further execution is necessary
                return;
            }

            // If copying fails, the normal calibration runs even with the unsuitable gate
            // configuration.
            logger.warn("Could not copy in default parameters for this calibration -");
            logger.warn("continuing with requested calibration with suboptimal gate configuration.");
        }

        // Set up and invoke the common baselines model.
        setUpCommonBaselineModels(batch);
        // invoke calibration for the common baselines
        boolean[] successCommonBaselines = invokeCommonBaselineModels();
        // extract common baseline parameters from invoked calibrations
        List<CommonBaselineParam02> commonBaselineParameters = extractCommonBaselineParams(successCommonBaselines);
        // Set up the chosen number of glitches, with no regard to binning.
        setUpGlitchModels(batch, maxGlitches, commonBaselineParameters, null);
        // invoke calibration
        boolean[] successGlitches = invokeGlitchModels(maxGlitches);
        // extract glitches parameters from invoked calibrations
        List<GlitchParam02> glitchParameters = extractGlitchParams(successGlitches, batch.getBinningAl());
        // Set up the flush model.
        boolean[] invoke = setUpFlushModels(batch, commonBaselineParameters, glitchParameters);
        // invoke calibration
        List<Pair<Boolean, Boolean>> flushesStatus = invokeFlushModels(invoke);
        // extract flushes parameters from invoked calibrations
        List<FlushParam02> flushParameters = extractFlushParams(flushesStatus);
        // generate itpa lut parameter
        IntraTdiPhaseAnomalyParam03 itpaParam = (IntraTdiPhaseAnomalyParam03) generateIptaLutParams(batch,
                commonBaselineParameters, flushParameters, glitchParameters);

        Device device = Device.of(ccdRow, ccdStrip);
        // The gain comes from the bias record valid at the batch start for this device.
        BiasRecordDt record = biasManager.getHandlerForTimeAndDevice(batch.getTStart(), device).getRecord();

        setUpDeviceParam(deviceParam, batch, record.getGain(), commonBaselineParameters, glitchParameters,
                flushParameters, itpaParam);
        // resets models
        resetModels();
    }

    /**
     * @return version implemented by this model
     */
    @Override
    public String getAlgorithmVersion() {
        return ALGO_VERSION;
    }

}
