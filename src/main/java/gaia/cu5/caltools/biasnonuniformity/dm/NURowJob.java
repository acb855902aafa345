/*
 * Groups the inputs for processing one CCD row over a time span: the start and end OBMT in
 * nanoseconds, the row, and lists of bias records, object logs, and astrometric and photometric
 * special VOs. Every accessor only stores or returns the reference it is given. Lists are
 * therefore shared with the caller, not copied, so changes made through either side are visible to
 * the other.
 */
package gaia.cu5.caltools.biasnonuniformity.dm;

import gaia.cu1.mdb.cu3.id.dm.BiasRecordDt;
import gaia.cu1.mdb.cu3.idt.raw.dm.AstroObsSpecialVo;
import gaia.cu1.mdb.cu3.idt.raw.dm.ObjectLogAFXP;
import gaia.cu1.mdb.cu3.idt.raw.dm.PhotoObsSpecialVo;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu5.caltools.dm.DumbGaiaRoot;

import java.util.List;

public class NURowJob extends DumbGaiaRoot {

    private static final long serialVersionUID = 1L;

    public static final String dmVersion = "CalToolsInternal";

    /**
     * Start and end bound the job's time range in nanoseconds, and nothing here checks that start
     * precedes end.
     */
    private long startObmtNs;

    private long endObmtNs;

    private CCD_ROW ccdRow;

    /**
     * List fields stay null until their setter is called, so code that reads a freshly built job
     * must handle null.
     */
    private List<BiasRecordDt> biasRecs;

    private List<ObjectLogAFXP> objLogs;

    /**
     * Astrometric and photometric special VOs are kept in separate lists of distinct types, and
     * nothing here requires their entries to belong to the row held in ccdRow.
     */
    private List<AstroObsSpecialVo> astroVos;

    private List<PhotoObsSpecialVo> photoVos;

    /**
     * @return the startObmtNs
     */
    public long getStartObmtNs() {
        return startObmtNs;
    }

    /**
     * @param startObmtNs the startObmtNs to set
     */
    public void setStartObmtNs(long startObmtNs) {
        this.startObmtNs = startObmtNs;
    }

    /**
     * @return the endObmtNs
     */
    public long getEndObmtNs() {
        return endObmtNs;
    }

    /**
     * @param endObmtNs the endObmtNs to set
     */
    public void setEndObmtNs(long endObmtNs) {
        this.endObmtNs = endObmtNs;
    }

    public List<BiasRecordDt> getBiasRecs() {
        return this.biasRecs;
    }

    public void setBiasRecs(List<BiasRecordDt> biasRecs) {
        this.biasRecs = biasRecs;
    }

    public List<ObjectLogAFXP> getObjLogs() {
        return this.objLogs;
    }

    public void setObjLogs(List<ObjectLogAFXP> objLogs) {
        this.objLogs = objLogs;
    }

    /**
     * @return the ccdRow
     */
    public CCD_ROW getCcdRow() {
        return ccdRow;
    }

    /**
     * @param ccdRow the ccdRow to set
     */
    public void setCcdRow(CCD_ROW ccdRow) {
        this.ccdRow = ccdRow;
    }

    /**
     * @return the astroVos
     */
    public List<AstroObsSpecialVo> getAstroVos() {
        return astroVos;
    }

    /**
     * @param astroVos the astroVos to set
     */
    public void setAstroVos(List<AstroObsSpecialVo> astroVos) {
        this.astroVos = astroVos;
    }

    /**
     * @return the photoVos
     */
    public List<PhotoObsSpecialVo> getPhotoVos() {
        return photoVos;
    }

    /**
     * @param photoVos the photoVos to set
     */
    public void setPhotoVos(List<PhotoObsSpecialVo> photoVos) {
        this.photoVos = photoVos;
    }

}
