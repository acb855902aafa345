package gaia.cu5.caltools.biasnonuniformity.wrapper.model03;

import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.CalibratorBatch;
import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.CommonBaselineParam02;
import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.DeviceParam03;
import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.FlushParam02;
import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.GlitchParam02;
import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.IntraTdiPhaseAnomalyParam03;
import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.Status;
import gaia.cu1.mdb.cu3.fl.dm.BiasNUCalibrationLibrary;
import gaia.cu1.mdb.cu3.id.dm.BiasRecordDt;
import gaia.cu1.tools.satellite.definitions.INSTRUMENT;
import gaia.cu5.caltools.bias.manager.BiasPrescanManager;
import gaia.cu5.caltools.biasnonuniformity.algo.model02.CommonBaselineModel02;
import gaia.cu5.caltools.biasnonuniformity.algo.model02.FlushModel02;
import gaia.cu5.caltools.biasnonuniformity.algo.model02.GlitchModel02;
import gaia.cu5.caltools.biasnonuniformity.algo.model03.ItpaLutGenerator03;
import gaia.cu5.caltools.biasnonuniformity.util.Constants;
import gaia.cu5.caltools.biasnonuniformity.wrapper.Wrapper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Extension of {@link Wrapper} class, containing method for
 * controlling the execution and combination of models.
 * 
 * @param DPARAM
 *            device parameter to be returned, has to extend type
 *            {@link DeviceParam03}
 */
public abstract class WrapperModel03<DPARAM extends DeviceParam03> extends
        Wrapper<DPARAM, FlushParam02, GlitchParam02, CommonBaselineParam02, IntraTdiPhaseAnomalyParam03, FlushModel02, GlitchModel02, CommonBaselineModel02, ItpaLutGenerator03> {

    private static final int MODEL_NUMBER = 3;

    /**
     * One glitch-model count per TDI setting, in the order TDI 1, 2, 3; the superclass receives
     * the whole array.
     */
    private static final int[] GLITCH_MODELS_COUNT = { Constants.NUM_OF_GLITCHES_FOR_TDI_1,
            Constants.NUM_OF_GLITCHES_FOR_TDI_2, Constants.NUM_OF_GLITCHES_FOR_TDI_3 };

    private static final int FLUSH_MODELS_COUNT = 1;

    private static final int COMMON_BASELINE_MODELS_COUNT = 1;

    /**
     * Keyed by instrument so that every batch picks the initial parameters of the instrument its
     * CCD row and strip belong to; an instrument with no entry yields null.
     */
    protected final Map<INSTRUMENT, double[]> flushInitParams;

    protected final Map<INSTRUMENT, double[]> glitchInitParams;

    /**
     * Starts empty rather than null, because the implementation tests emptiness to choose between
     * prescan-derived and fixed gate offsets.
     */
    protected List<BiasRecordDt> listOfPrescansForGateOffsetDetermination = new ArrayList<>();

    /**
     * Creates the wrapper.
     * 
     * @param deviceParameterInterfaceClass
     *            the interface class for the {@code DParam} object used
     */
    public WrapperModel03(Class<DPARAM> deviceParameterInterfaceClass) {

        // The model classes and counts handed up here fix how many flush, glitch and common
        // baseline models the superclass keeps for this wrapper.
        super(deviceParameterInterfaceClass, FlushModel02.class, GlitchModel02.class, CommonBaselineModel02.class,
                ItpaLutGenerator03.class, GLITCH_MODELS_COUNT, FLUSH_MODELS_COUNT,
                COMMON_BASELINE_MODELS_COUNT);

        // EnumMap keeps one slot per instrument, so setting the same instrument again replaces the
        // earlier array.
        flushInitParams = new EnumMap<INSTRUMENT, double[]>(INSTRUMENT.class);
        glitchInitParams = new EnumMap<INSTRUMENT, double[]>(INSTRUMENT.class);
    }

    /**
     * Sets calibration parameters for Flush model for a given instrument.
     * 
     * @param inst
     *            instrument to which the flush parameters will be associated
     * @param initParams
     *            initial flush model parameters
     */
    public void setFlushInitParams(INSTRUMENT inst, double[] initParams) {
        // The array is stored as given, so later changes by the caller are seen by the flush
        // models.
        flushInitParams.put(inst, initParams);
    }

    /**
     * Sets calibration parameters for Glitch model for a given instrument.
     * 
     * @param inst
     *            instrument to which the glitch parameters will be associated
     * @param initParams
     *            initial glitch model parameters
     */
    public void setGlitchInitParams(INSTRUMENT inst, double[] initParams) {
        glitchInitParams.put(inst, initParams);
    }

    @Override
    public int getModelNumber() {
        return MODEL_NUMBER;
    }

    @Override
    public void setCalibBatches(Collection<CalibratorBatch> inputCalibBatches) {

        // Batches accumulate across calls; only reset empties them.
        calibBatches.addAll(inputCalibBatches);

        // set status to ready if bias manager is ready
        if (logger.isTraceEnabled()) {
            logger.trace(calibBatches.size() + " CalibratorBatches have been added. Done!");
        }
        // READY needs both batches and a bias manager, so whichever of the two arrives last sets
        // the status.
        if (biasManager != null) {
            status = Status.READY;
        }
    }

    @Override
    public final void setBiasManager(BiasPrescanManager biasPrescanManager) {
        biasManager = biasPrescanManager;
        // set status to ready if calibrator batches are available
        if (!calibBatches.isEmpty()) {
            status = Status.READY;
        }
    }

    /**
     * Set library containing already calculated calibrations.
     * 
     * @param reversionBiasNuLib
     *            Bias NU calibration library
     */
    public final void setReversionBiasNuLib(BiasNUCalibrationLibrary reversionBiasNuLib) {
        this.reversionBiasNuLib = reversionBiasNuLib;
        // set status to ready if calibrator batches and bias manager are available
        if (!calibBatches.isEmpty() && biasManager != null) {
            status = Status.READY;
        }
    }

    /**
     * Resets the state of the wrapper.
     */
    @Override
    public void reset() {

        // Superclass state is cleared first, then the per-instrument initial parameters and the
        // library, so a reused wrapper starts without stale inputs.
        super.reset();

        flushInitParams.clear();
        glitchInitParams.clear();
        reversionBiasNuLib = null;
    }

    /**
     * Set the prescan observations to be used for calculating the gate offset
     * to apply to the baseline(s).
     * @param biasRecordList List of prescan data.
     */
    public void setPrescansForGateOffsetDetermination(List<BiasRecordDt> biasRecordList) {
        // The list is kept by reference and reset leaves it alone; an empty list selects the
        // fixed-value gate offsets.
        listOfPrescansForGateOffsetDetermination = biasRecordList;
    }
}
