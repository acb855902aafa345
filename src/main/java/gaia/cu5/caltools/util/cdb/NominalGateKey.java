/*
 * Identifies a nominal gate by CCD row, CCD strip, field of view and window class, filled either
 * from an ElsfSolutionKey or through setters on an empty instance. equals and hashCode both use
 * all four fields, so keys built from solution keys sharing these values match as map keys.
 * Because hashCode depends on mutable fields, a key must not be changed while it is stored in a
 * hash-based collection.
 */
package gaia.cu5.caltools.util.cdb;

import gaia.cu1.tools.satellite.definitions.CCD_ROW;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu1.tools.satellite.definitions.FOV;
import gaia.cu5.caltools.elsf.dm.ElsfSolutionKey;

/**
 * 
 * Key to identify nominal gate
 *
 */
public class NominalGateKey {

    private CCD_ROW ccdRow;
    private CCD_STRIP ccdStrip;
    private FOV fov;
    /**
     * Left at 0 by the empty constructor, so an unset key compares equal to one whose window class
     * is explicitly 0.
     */
    private byte winClass;
    
    /**
     * Constructs the instance from an {@link ElsfSolutionKey}
     */
    public NominalGateKey(ElsfSolutionKey solKey) {
        this.ccdRow = solKey.getCcdRow();
        this.ccdStrip = solKey.getCcdStrip();
        this.fov = solKey.getSolutionKeyFoV();
        this.winClass = solKey.getWinClass();
    }
    
    /**
     * Constructs an empty instance.
     */
    public NominalGateKey() {
    }

    /**
     * @param ccdRow the ccdRow to set
     */
    public void setCcdRow(CCD_ROW ccdRow) {
        this.ccdRow = ccdRow;
    }
    
    /**
     * @return the ccdRow
     */
    public CCD_ROW getCcdRow() {
        return ccdRow;
    }
    
    /**
     * @param ccdStrip the ccdStrip to set
     */
    public void setCcdStrip(CCD_STRIP ccdStrip) {
        this.ccdStrip = ccdStrip;
    }
    
    /**
     * @return the ccdStrip
     */
    public CCD_STRIP getCcdStrip() {
        return ccdStrip;
    }
    
    /**
     * @param fov the fov to set
     */
    public void setFoV(FOV fov) {
        this.fov = fov;
    }
    
    /**
     * @return the fov
     */
    public FOV getFoV() {
        return fov;
    }
    
    /**
     * @param winClass the winClass to set
     */
    public void setWinClass(byte winClass) {
        this.winClass = winClass;
    }
    
    /**
     * @return the winClass
     */
    public byte getWinClass() {
        return winClass;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((ccdRow == null) ? 0 : ccdRow.hashCode());
        result = prime * result + ((ccdStrip == null) ? 0 : ccdStrip.hashCode());
        result = prime * result + ((fov == null) ? 0 : fov.hashCode());
        // The byte is sign-extended when added, so negative window classes lower the sum; int
        // overflow here just wraps and is harmless for hashing.
        result = prime * result + winClass;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Exact class match, so a subclass instance never equals a NominalGateKey even with
        // identical fields.
        if (getClass() != obj.getClass()) {
            return false;
        }
        NominalGateKey other = (NominalGateKey) obj;
        // Fields are compared by reference, so two nulls count as equal, consistent with hashCode
        // mapping null to 0.
        if (ccdRow != other.ccdRow) {
            return false;
        }
        if (ccdStrip != other.ccdStrip) {
            return false;
        }
        if (fov != other.fov) {
            return false;
        }
        if (winClass != other.winClass) {
            return false;
        }
        return true;
    }
    
    @Override
    public String toString() {
        return "NominalGateKey [ccdRow=" + ccdRow + ", ccdStrip=" + ccdStrip + ", fov=" + fov + ", winClass=" + winClass
            + "]";
    }
}
