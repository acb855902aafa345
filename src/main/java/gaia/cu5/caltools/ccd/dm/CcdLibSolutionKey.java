/*
 * Key identifying a CCD solution by row, strip and gate, used in the BloomingLibrary and
 * HotColumnData maps. equals and hashCode both use exactly these three fields, so keys built from
 * the same values find the same map entry. The fields have setters: changing one on a key already
 * stored in a hash map changes its hash, and that entry can no longer be found.
 */
package gaia.cu5.caltools.ccd.dm;

import gaia.cu1.tools.satellite.definitions.CCD_GATE;
import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;

import java.io.Serializable;

/**
 * Key of a CCD solution
 */
public class CcdLibSolutionKey implements Serializable {

    private static final long serialVersionUID = 1L;
    
    private CCD_ROW ccdRow;
    private CCD_STRIP ccdStrip;
    private CCD_GATE ccdGate;
    
    /**
     * Constructor
     *
     * @param row the CCD row
     * @param strip the CCD strip
     * @param gate the CCD gate
     */
    public CcdLibSolutionKey(CCD_ROW row, CCD_STRIP strip, CCD_GATE gate) {
        this.ccdRow = row;
        this.ccdStrip = strip;
        this.ccdGate = gate;
    }

    @Override
    public String toString() {
        return "CcdLibSolutionKey [ccdRow=" + ccdRow + ", ccdStrip="
                + ccdStrip + ", ccdGate=" + ccdGate + "]";
    }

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

    public CCD_GATE getCcdGate() {
        return ccdGate;
    }

    public void setCcdGate(CCD_GATE ccdGate) {
        this.ccdGate = ccdGate;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // A null field contributes 0 to the hash, so keys with null parts are still hashable.
        result = prime * result + ((ccdGate == null) ? 0 : ccdGate.hashCode());
        result = prime * result + ((ccdRow == null) ? 0 : ccdRow.hashCode());
        result = prime * result
                + ((ccdStrip == null) ? 0 : ccdStrip.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // The getClass comparison means a subclass instance never equals a CcdLibSolutionKey.
        if (getClass() != obj.getClass())
            return false;
        CcdLibSolutionKey other = (CcdLibSolutionKey) obj;
        // The fields are enums, so identity comparison is enough, and two null values count as
        // equal.
        if (ccdGate != other.ccdGate)
            return false;
        if (ccdRow != other.ccdRow)
            return false;
        if (ccdStrip != other.ccdStrip)
            return false;
        return true;
    }    
}
