/*
 * Data holder for one CCD row and strip. It stores two curves indexed by line number, per-AC
 * arrays for w and k with their errors, and the set of AC columns flagged for injection
 * systematics. Every accessor stores or returns the array or set reference directly. Callers
 * therefore share the arrays with this object, and changing a returned array changes the template.
 */
package gaia.cu5.caltools.ccd.dm;

import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu5.caltools.dm.DumbGaiaRoot;

import java.util.Set;

public class ChargeReleaseTemplate extends DumbGaiaRoot{
    private static final long serialVersionUID = 1L;
    
    /** Data model version */
    public static final String dmVersion = "CalToolsInternal"; 
    
    private CCD_ROW ccdRow;
    private CCD_STRIP ccdStrip;
    
    /**
     * Both curves are indexed by line number. Nothing in this class checks that their lengths
     * match.
     */
    private float [] zeroCurveByLineNum;
    private float [] refCurveByLineNum;
    
    /**
     * wByAc and wErrByAc are indexed by AC column and are expected to line up entry by entry. The
     * same pairing holds for kByAc and kErrByAc.
     */
    private float [] wByAc;    
    // Errors
    private float [] wErrByAc;
    
    private float [] kByAc;    
    // Errors
    private float [] kErrByAc;
    
    // Columns where there are injection systematics
    private Set<Short> injAnomalyColumns;
    
    public CCD_ROW getCcdRow() {
        return ccdRow;
    }
    
    public void setCcdRow(CCD_ROW ccdRow) {
        this.ccdRow = ccdRow;
    }
    
    public CCD_STRIP getCcdStrip() {
        return ccdStrip;
    }
    
    public void setCcdStrip(CCD_STRIP ccdStrip) {
        this.ccdStrip = ccdStrip;
    }
    
    /**
     * Returns the stored array itself, not a copy.
     */
    public float [] getZeroCurveByLineNum() {
        return zeroCurveByLineNum;
    }
    public void setZeroCurveByLineNum(float [] zeroCurveByLineNum) {
        this.zeroCurveByLineNum = zeroCurveByLineNum;
    }
    
    public float [] getRefCurveByLineNum() {
        return refCurveByLineNum;
    }
    public void setRefCurveByLineNum(float [] refCurveByLineNum) {
        this.refCurveByLineNum = refCurveByLineNum;
    }
    
    public float [] getWByAc() {
        return wByAc;
    }
    public void setWByAc(float [] wByAc) {
        this.wByAc = wByAc;
    }
    
    public float [] getWErrByAc()
    {
        return wErrByAc;
    }    
    
    public void setWErrByAc(float [] wErrByAc)
    {
        this.wErrByAc = wErrByAc;
    }
    
    public float [] getKByAc() {
        return kByAc;
    }
    public void setKByAc(float [] kByAc) {
        this.kByAc = kByAc;
    }    
    
    public float [] getKErrByAc()
    {
        return kErrByAc;
    }    
    
    public void setKErrByAc(float [] kErrByAc)
    {
        this.kErrByAc = kErrByAc;
    }
    
    public Set<Short> getInjAnomalyColumns()
    {
        return injAnomalyColumns;
    }
    
    public void setInjAnomalyColumns(Set<Short> injAnomalyColumns)
    {
        this.injAnomalyColumns = injAnomalyColumns;
    }        
}
