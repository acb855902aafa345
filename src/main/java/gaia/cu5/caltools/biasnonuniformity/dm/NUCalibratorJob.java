package gaia.cu5.caltools.biasnonuniformity.dm;

import gaia.cu1.mdb.cu3.id.dm.BiasRecordDt;
import gaia.cu1.mdb.cu3.idt.raw.dm.AcShifts;
import gaia.cu1.mdb.cu3.idt.raw.dm.AstroObservation;
import gaia.cu1.mdb.cu3.idt.raw.dm.ObjectLogAFXP;
import gaia.cu1.mdb.cu3.idt.raw.dm.PhotoObservation;
import gaia.cu1.mdb.cu3.idu.dm.BiasNUCalibrationLibrary;
import gaia.cu5.caltools.bias.status.BiasMitigationType;
import gaia.cu5.caltools.dm.DumbGaiaRoot;

import java.util.List;

/**
 * This class contains all the data needed to perform the bias NU calibration
 * within one processing job.
 *
 */
public class NUCalibratorJob extends DumbGaiaRoot {

    private static final long serialVersionUID = 1L;

    public static final String dmVersion = "CalToolsInternal";

    /**
     * Bias records, the first input to the bias NU calibration within this job.
     */
    private List<BiasRecordDt> biasRecs;
    
    /**
     * Chooses which bias mitigation is applied while the job runs.
     */
    private BiasMitigationType biasMitigationType;

    /**
     * Existing calibration library entries for the job.
     */
    private List<BiasNUCalibrationLibrary> biasNuLibs;

    /**
     * Object logs used when correcting bias for the observations.
     */
    private List<ObjectLogAFXP> objLogs;

    /**
     * AC shift records matching the observations below.
     */
    private List<AcShifts> acShifts;

    /**
     * Astrometric observations; the job carries them alongside the photometric ones in pos.
     */
    private List<AstroObservation> aos;

    /**
     * Photometric observations, handled together with aos.
     */
    private List<PhotoObservation> pos;

    /**
     * @return the aos
     */
    public List<AstroObservation> getAos() {
        // The lists are stored and returned as given, so callers share them with this job.
        return aos;
    }

    /**
     * @param aos the aos to set
     */
    public void setAos(List<AstroObservation> aos) {
        this.aos = aos;
    }

    /**
     * @return the pos
     */
    public List<PhotoObservation> getPos() {
        return pos;
    }

    /**
     * @param pos the pos to set
     */
    public void setPos(List<PhotoObservation> pos) {
        this.pos = pos;
    }

    /**
     * The bias record table.
     *
     * @return the biasRecs
     */
    public List<BiasRecordDt> getBiasRecs() {
        return this.biasRecs;
    }

    /**
     * @param biasRecs
     *            the biasRecs to set
     */
    public void setBiasRecs(List<BiasRecordDt> biasRecs) {
        this.biasRecs = biasRecs;
    }

    /**
     * The bias NU calibration library entries
     *
     * @return the biasNuLibs
     */
    public List<BiasNUCalibrationLibrary> getBiasNuLibs() {
        return this.biasNuLibs;
    }

    /**
     * @param biasNuLibs
     *            the biasNuLibs to set
     */
    public void setBiasNuLibs(List<BiasNUCalibrationLibrary> biasNuLibs) {
        this.biasNuLibs = biasNuLibs;
    }

    /**
     * @return the objLogs the object log used for processing bias correction
     */
    public List<ObjectLogAFXP> getObjLogs() {
        return this.objLogs;
    }

    /**
     * @param objLogs
     *            the objLogs to set
     */
    public void setObjLogs(List<ObjectLogAFXP> objLogs) {
        this.objLogs = objLogs;
    }

    /**
     * @return the acShifts
     */
    public List<AcShifts> getAcShifts() {
        return this.acShifts;
    }

    /**
     * @param acShifts
     *            the acShifts to set
     */
    public void setAcShifts(List<AcShifts> acShifts) {
        this.acShifts = acShifts;
    }

    /**
     * @return the biasMitigationType
     */
    public BiasMitigationType getBiasMitigationType() {
        return biasMitigationType;
    }

    /**
     * @param biasMitigationType the biasMitigationType to set
     */
    public void setBiasMitigationType(BiasMitigationType biasMitigationType) {
        this.biasMitigationType = biasMitigationType;
    }

}
