/*
 * Bundles the inputs for one RICH calibration job: bias records, bias non-uniformity calibration
 * libraries, the bias mitigation type, object logs, AC shifts, and the astrometric and photometric
 * observations. Each list is stored and returned by reference, so it is shared with the caller.
 * Every field stays null until its setter is called.
 */
package gaia.cu5.caltools.ccd.dm;

import gaia.cu1.mdb.cu3.id.dm.BiasRecordDt;
import gaia.cu1.mdb.cu3.idt.raw.dm.AcShifts;
import gaia.cu1.mdb.cu3.idt.raw.dm.AstroObservation;
import gaia.cu1.mdb.cu3.idt.raw.dm.ObjectLogAFXP;
import gaia.cu1.mdb.cu3.idt.raw.dm.PhotoObservation;
import gaia.cu1.mdb.cu3.idu.dm.BiasNUCalibrationLibrary;
import gaia.cu5.caltools.bias.status.BiasMitigationType;

import java.util.List;

public class RICHCalibratorJob {

    /**
     * No code here checks that these lists agree with one another in size or content.
     */
    private List<BiasRecordDt> biasRecs;
    private BiasMitigationType biasMitigationType;
    private List<BiasNUCalibrationLibrary> biasNuLibs;
    private List<ObjectLogAFXP> objLogs;
    private List<AcShifts> acShifts;
    /**
     * Astrometric and photometric observations are held in separate lists. Nothing here merges or
     * orders them.
     */
    private List<AstroObservation> aos;
    private List<PhotoObservation> pos;

    public List<AstroObservation> getAos() {
        return aos;
    }

    public void setAos(final List<AstroObservation> aos) {
        this.aos = aos;
    }

    public List<PhotoObservation> getPos() {
        return pos;
    }

    public void setPos(final List<PhotoObservation> pos) {
        this.pos = pos;
    }

    public List<BiasRecordDt> getBiasRecs() {
        return biasRecs;
    }

    public void setBiasRecs(final List<BiasRecordDt> biasRecs) {
        this.biasRecs = biasRecs;
    }

    public List<BiasNUCalibrationLibrary> getBiasNuLibs() {
        return biasNuLibs;
    }

    public void setBiasNuLibs(final List<BiasNUCalibrationLibrary> biasNuLibs) {
        this.biasNuLibs = biasNuLibs;
    }

    public List<ObjectLogAFXP> getObjLogs() {
        return objLogs;
    }

    public void setObjLogs(final List<ObjectLogAFXP> objLogs) {
        this.objLogs = objLogs;
    }

    public List<AcShifts> getAcShifts() {
        return acShifts;
    }

    public void setAcShifts(final List<AcShifts> acShifts) {
        this.acShifts = acShifts;
    }

    public BiasMitigationType getBiasMitigationType() {
        return biasMitigationType;
    }

    public void setBiasMitigationType(final BiasMitigationType biasMitigationType) {
        this.biasMitigationType = biasMitigationType;
    }
}
