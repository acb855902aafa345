/*
 * Builds a map key from five values of an AP background record: the AL minimum, CCD row, CCD
 * strip, solution id and start time. equals and hashCode both use exactly these five fields, so
 * two records that agree on all five count as the same key. Any other fields of the record play no
 * part in the key.
 */
package gaia.cu5.caltools.crb.dm;

import gaia.cu1.mdb.cu3.id.dm.ApBackgroundRecordDt;

/**
 * Key for the AP background data map.
 */
public class ApBackgroundRecordDtKey {
    
    /**
     * The fields are primitives copied from the record when the key is built, so later changes to
     * the record do not change an existing key.
     */
    private final long alMin;
    private final byte ccdRow;
    private final byte ccdStrip;
    private final long solutionId;
    private final long startTime;

    /**
     * Create the key based on an ApBkgRecord 
     * @param rec
     */
    public ApBackgroundRecordDtKey(ApBackgroundRecordDt rec){
        this.alMin = rec.getAlMin();
        this.ccdRow = rec.getCcdRow();
        this.ccdStrip = rec.getCcdStrip();
        this.solutionId = rec.getSolutionId();
        this.startTime = rec.getStartTime();
    }
    
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // The 64-bit value is folded into 32 bits by XORing its high and low halves, which is the
        // same fold that Long.hashCode uses.
        result = prime * result + (int) (this.alMin ^ (this.alMin >>> 32));
        result = prime * result + this.ccdRow;
        result = prime * result + this.ccdStrip;
        result = prime * result + (int) (this.solutionId ^ (this.solutionId >>> 32));
        result = prime * result + (int) (this.startTime ^ (this.startTime >>> 32));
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
        // An exact class match is used instead of instanceof, so a subclass instance never equals
        // a base key and equals stays symmetric.
        if (this.getClass() != obj.getClass()) {
            return false;
        }
        final ApBackgroundRecordDtKey other = (ApBackgroundRecordDtKey) obj;
        if (this.alMin != other.alMin) {
            return false;
        }
        if (this.ccdRow != other.ccdRow) {
            return false;
        }
        if (this.ccdStrip != other.ccdStrip) {
            return false;
        }
        if (this.solutionId != other.solutionId) {
            return false;
        }
        if (this.startTime != other.startTime) {
            return false;
        }
        return true;
    }

    
    
}
