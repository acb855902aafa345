package gaia.cu5.caltools.biasnonuniformity.algo;

import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.CalibratorBatch;
import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.CommonBaselineParam;
import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.FlushParam;
import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.GlitchParam;
import gaia.cu1.mdb.cu1.basictypes.biasnonuniformity.dm.IntraTdiPhaseAnomalyParam;
import gaia.cu1.mdb.cu3.fl.dm.BiasNUCalibrationLibrary;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu1.tools.satellite.definitions.INSTRUMENT;
import gaia.cu5.caltools.bias.manager.BiasPrescanManager;
import gaia.cu5.caltools.infra.Algorithm;
import gaia.cu5.caltools.infra.dataset.Device;

import java.util.List;

public abstract class ItpaLutGenerator<C extends CommonBaselineParam, F extends FlushParam, G extends GlitchParam, I extends IntraTdiPhaseAnomalyParam> implements
        Algorithm {

    protected final String          algorithmName = "Intra TDI-line Phase Anomaly Look Up Table Generator";

    protected String               algorithmVersion;

    protected CalibratorBatch       calibratorBatch;

    protected BiasPrescanManager   biasPrescanManager;

    protected BiasNUCalibrationLibrary       reversionBiasNuLib;

    /**
     * The best fit parameters for the common baseline model from
     * a previous processing by the bias non-uniformity cycle
     * (currently being processed or one preceding data of the input calibrator batch)
     */
    protected List<C>               commonBaselineParameters;

    /**
     * The best fit parameters for the flush model from
     * a previous processing by the bias non-uniformity cycle
     * (currently being processed or one preceding data of the input calibrator batch)
     */
    protected List<F>               flushParameters;

    /**
     * The best fit parameters for the glitch model
     * from a previous processing by the bias non-uniformity cycle
     * (currently being processed or one preceding data of the input calibrator batch)
     */
    protected List<G>               glitchParameters;

    /**
     * The ITPA LUT parameter object to build at this execution.
     */
    protected I                     itpaLutParameter;

    /**
     * The CCD row being currently processed.
     */
    protected CCD_ROW               ccdRow;

    /**
     * The CCD strip being currently processed.
     */
    protected CCD_STRIP             ccdStrip;

    /**
     * The instrument to which the CCD strip being currently processed belongs.
     */
    protected INSTRUMENT            instrument;

    /**
     * The device held by the current ccdRow and ccdStrip
     */
    protected Device                device;

    /**
     * Flag to signal whether instrument == RVS AND modeFlag == LOW
     */
    protected boolean               isRvsLowRes;

    protected double                measuredTotalDetectionNoiseLsb;

    /**
     * Construct an itpa LUT generator algorithm.
     * 
     * @param algorithmVersion the algorithm version
     */
    public ItpaLutGenerator( String algorithmVersion ) {
        this.algorithmVersion = algorithmVersion;
    }

    @Override
    public void reset() {
        // The prescan manager and the measured noise are kept across reset; all other inputs are
        // cleared and must be set again.
        calibratorBatch = null;
        reversionBiasNuLib = null;
        commonBaselineParameters = null;
        flushParameters = null;
        glitchParameters = null;
        itpaLutParameter = null;
        ccdRow = null;
        ccdStrip = null;
        instrument = null;
        device = null;
        isRvsLowRes = false;
    }

    /**
     * @return the itpaLutParameter
     */
    public final I getItpaLutParameter() {
        return itpaLutParameter;
    }

    public abstract I getDeepCopyOfItpaLutParameter();

    /*
     * (non-Javadoc)
     * 
     * @see gaia.cu5.caltools.infra.Algorithm#getAlgorithmName()
     */
    @Override
    public String getAlgorithmName() {
        return this.algorithmName;
    }

    /*
     * (non-Javadoc)
     * 
     * @see gaia.cu5.caltools.infra.Algorithm#getAlgorithmVersion()
     */
    @Override
    public final String getAlgorithmVersion() {
        return algorithmVersion;
    }

    /**
     * @param calibratorBatch the calibratorBatch to set
     */
    public final void setCalibratorBatch( CalibratorBatch calibratorBatch ) {
        this.calibratorBatch = calibratorBatch;
    }

    /**
     * @param biasPrescanManager the biasPrescanManager to set
     */
    public final void setBiasPrescanManager( BiasPrescanManager biasPrescanManager ) {
        this.biasPrescanManager = biasPrescanManager;
    }

    /**
     * @param reversionBiasNuLib the reversionBiasNuLib to set
     */
    public final void setReversionBiasNuLib( BiasNUCalibrationLibrary reversionBiasNuLib ) {
        this.reversionBiasNuLib = reversionBiasNuLib;
    }

    /**
     * @param commonBaselineParams the commonBaselineParams to set
     */
    public final void setCommonBaselineParams( List<C> commonBaselineParams ) {
        this.commonBaselineParameters = commonBaselineParams;
    }

    /**
     * @param flushParams the flushParams to set
     */
    public final void setFlushParams( List<F> flushParams ) {
        this.flushParameters = flushParams;
    }

    /**
     * @param glitchParams the glitchParams to set
     */
    public final void setGlitchParams( List<G> glitchParams ) {
        this.glitchParameters = glitchParams;
    }

}
