/*
 * Holds one gate-mode offset measurement and its error for a single CCD row and strip, tied to a
 * base OBMT value. It is a plain mutable bean: each setter stores its value without any check and
 * each getter returns it unchanged.
 */
package gaia.cu5.caltools.biasnonuniformity.dm;

import gaia.cu5.caltools.dm.DumbGaiaRoot;

/**
 * 
 * The offset for the difference in ADU read-out at the one line TDI and the zero TDIs immediately adjacent.
 *
 */
public class CalibrationGateModeOffset extends DumbGaiaRoot {
    
    private static final long serialVersionUID = 1L;
    public static final String dmVersion = "CalToolsInternal";
    
    /**
     * Row and strip are kept as raw bytes, not CCD_ROW or CCD_STRIP enums, so callers must convert
     * them, and no range check is applied.
     */
    protected byte ccdRow;
    
    protected byte ccdStrip;
    
    protected long baseObmt;
    
    protected double offset;
    
    /**
     * The error is stored separately from the offset, and nothing here ties its sign or size to
     * the offset value.
     */
    protected double offsetError;
    
    public byte getCcdRow() {
        return this.ccdRow;
    }
    
    public byte getCcdStrip() {
        return this.ccdStrip;
    }
    
    public long getBaseObmt() {
        return this.baseObmt;
    }
    
    public double getOffset() {
        return this.offset;
    }
    
    public double getOffsetError() {
        return this.offsetError;
    }
    
    public void setCcdRow(byte ccdRow) {
        this.ccdRow = ccdRow;
    }
    
    public void setCcdStrip(byte ccdStrip) {
        this.ccdStrip = ccdStrip;
    }
    
    public void setBaseObmt(long baseObmt) {
        this.baseObmt = baseObmt;
    }
    
    public void setOffset(double offset) {
        this.offset = offset;
    }
    
    public void setOffsetError(double offsetError) {
        this.offsetError = offsetError;
    }

}
