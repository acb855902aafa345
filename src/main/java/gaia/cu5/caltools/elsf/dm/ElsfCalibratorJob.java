package gaia.cu5.caltools.elsf.dm;

import gaia.cu1.mdb.cu3.id.dm.ApBackgroundRecordDt;
import gaia.cu1.mdb.cu3.id.dm.BiasRecordDt;
import gaia.cu1.mdb.cu3.idt.raw.dm.AcShifts;
import gaia.cu1.mdb.cu3.idt.raw.dm.AstroObservation;
import gaia.cu1.mdb.cu3.idt.raw.dm.ObjectLogAFXP;
import gaia.cu1.mdb.cu3.idu.dm.BiasNUCalibrationLibrary;
import gaia.cu1.mdb.cu3.idu.dm.CcdHealthLibrary;
import gaia.cu1.mdb.cu3.idu.dm.CcdSaturationLibrary;
import gaia.cu1.mdb.cu3.idu.dm.CiAcProfileLibrary;
import gaia.cu1.mdb.cu3.idu.dm.CrBackgroundLibrary;
import gaia.cu1.mdb.cu3.idu.empiricallsf.dm.EmpiricalLsfLibrary;
import gaia.cu5.caltools.bias.status.BiasMitigationType;

import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang.math.LongRange;

/**
 * DM transportation class holding the inputs of an eLSF calibrator job.
 */
public class ElsfCalibratorJob {

    /** OBMT range for transit data. */
    private LongRange obmtRange;

    /** An ordered list containing AstroObservations. */
    private List <AstroObservation> aos;

    /** A list of ElsfSources with source information. */
    private List <ElsfSource> sourceInfo;

    /** An ordered list containing BiasRecords. */
    private List <BiasRecordDt> biasRecs;

    /**
     * Bias mitigation type defines the method for bias in eLSF Calibration.
     * For more information see {@link BiasMitigationType}
     */
    private BiasMitigationType biasMitigationType;

    /** An ordered list containing BiasNUCalibrationLibrary. */
    private List <BiasNUCalibrationLibrary> biasNuLibs;

    /** An ordered list containing object logs. */
    private List <ObjectLogAFXP> objLogs;

    /** An ordered list containing AFXP acShifs. */
    private List <AcShifts> acShifts;

    /** An ordered set of ApBackgroundRecordDt from the internal data. */
    private List <ApBackgroundRecordDt> bkgRecs;

    /** An ordered set of CrBackgrounds from the internal data. */
    private List <CrBackgroundLibrary> crBkgRecs;

    /** An ordered set of CI profiles from the internal data. */
    private List <CiAcProfileLibrary> ciAcLibs;

    /** An ordered set of health flags from the internal data. */
    private List <CcdHealthLibrary> healthLibs;

    /** An ordered set of CCD Saturations from the internal data. */
    private List <CcdSaturationLibrary> satLibs;

    /** An empirical LSF library. */
    private List <EmpiricalLsfLibrary> elsfLibs;

    /**
     * Lists are stored and returned by reference, so changes made by the caller or a later reader
     * are seen by this job.
     */
    public List <AstroObservation> getAos() {
        return aos;
    }

    public void setAos(List <AstroObservation> aos) {
        this.aos = aos;
    }

    public List <BiasRecordDt> getBiasRecs() {
        return biasRecs;
    }

    public void setBiasRecs(List <BiasRecordDt> biasRecs) {
        this.biasRecs = biasRecs;
    }

    public List <BiasNUCalibrationLibrary> getBiasNuLibs() {
        return biasNuLibs;
    }

    public void setBiasNuLibs(List <BiasNUCalibrationLibrary> biasNuLibs) {
        this.biasNuLibs = biasNuLibs;
    }

    public List <ApBackgroundRecordDt> getBkgRecs() {
        return bkgRecs;
    }

    public void setBkgRecs(List <ApBackgroundRecordDt> bkgRecs) {
        this.bkgRecs = bkgRecs;
    }

    /**
     * Holds the list set through setCrBkgLibs; the two method names differ from the field name
     * crBkgRecs.
     */
    public List <CrBackgroundLibrary> getCrBkgLibs() {
        return crBkgRecs;
    }

    public void setCrBkgLibs(List <CrBackgroundLibrary> crBkgLibs) {
        this.crBkgRecs = crBkgLibs;
    }

    public List <CiAcProfileLibrary> getCiAcLibs() {
        return ciAcLibs;
    }

    public void setCiAcLibs(List <CiAcProfileLibrary> ciAcLibs) {
        this.ciAcLibs = ciAcLibs;
    }

    public List <CcdHealthLibrary> getHealthLibs() {
        return healthLibs;
    }

    public void setHealthLibs(List <CcdHealthLibrary> healthLibs) {
        this.healthLibs = healthLibs;
    }

    public List <CcdSaturationLibrary> getSatLibs() {
        return satLibs;
    }

    public void setSatLibs(List <CcdSaturationLibrary> satLibs) {
        this.satLibs = satLibs;
    }

    public List <ElsfSource> getSourceInfo() {
        return sourceInfo;
    }

    public void setSourceInfo(List <ElsfSource> sourceInfo) {
        this.sourceInfo = sourceInfo;
    }

    public List <ObjectLogAFXP> getObjLogs() {
        return objLogs;
    }

    public void setObjLogs(List <ObjectLogAFXP> objLogs) {
        this.objLogs = objLogs;
    }

    public List <AcShifts> getAcShifts() {
        return acShifts;
    }

    public void setAcShifts(List <AcShifts> acShifts) {
        this.acShifts = acShifts;
    }

    /**
     * May be null until set; nothing checks that it is consistent with the OBMT values in the
     * lists.
     */
    public LongRange getObmtRange() {
        return obmtRange;
    }

    public void setObmtRange(LongRange obmtRange) {
        this.obmtRange = obmtRange;
    }

    public BiasMitigationType getBiasMitigationType() {
        return biasMitigationType;
    }

    public void setBiasMitigationType(BiasMitigationType biasMitigationType) {
        this.biasMitigationType = biasMitigationType;
    }

    /**
     * Unlike the other lists, this one is a private copy made at set time, but the returned list
     * is still the live copy.
     */
    public List <EmpiricalLsfLibrary> getElsfLibs() {
        return elsfLibs;
    }

    /**
     * Set a single ELSF library or multiple of different types.
     * @param <T> Any class derived from the base class EmpiricalLsfLibrary
     * @param elsfLibsToSet the libraries to copy into a new list
     */
    public <T extends EmpiricalLsfLibrary> void setElsfLibs(List <T> elsfLibsToSet) {
        // A fresh list is built so that a List of any EmpiricalLsfLibrary subtype can be stored as
        // List<EmpiricalLsfLibrary>; later changes to the caller's list are not seen. A null
        // argument throws NullPointerException and leaves the field holding an empty list.
        this.elsfLibs = new LinkedList<>();
        this.elsfLibs.addAll(elsfLibsToSet);
    }
}
