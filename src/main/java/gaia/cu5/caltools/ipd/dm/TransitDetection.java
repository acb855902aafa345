package gaia.cu5.caltools.ipd.dm;

import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu5.caltools.util.ArrayCloneUtils;
import gaia.cu5.caltools.util.ArrayUtil;

/**
 * This class is a data model for the IPD solution of a single source in a given transit. It contains the reference AL and AC
 * locations and their uncertainties, the source counts and their uncertainties for the processed strips, the CCD strips used and
 * some sample-independent colour information. The per-strip arrays are ordered as the CCD strips used.
 */
public class TransitDetection {

    private double                             refALLoc;
    private double                             refACLoc;
    private double[]                           srcCountsByStrip;
    private double                             alLocErr;
    private double                             acLocErr;
    private double[]                           srcCountsErrByStrip;
    private CCD_STRIP[]                        ccdStripsUsed;
    private float[]                            colourInfo;


    /**
     * Default constructor.
     */
    public TransitDetection() {
    }


    /**
     * Copy constructor.
     *
     * @param orig
     *            the object to copy
     */
    public TransitDetection(TransitDetection orig) {
        // Only the array is new; its elements are the same strip references as in orig. orig must
        // have its CCD strips set, since their length is read first.
        CCD_STRIP[] origStripsUsed = orig.getCcdStripsUsed();
        this.ccdStripsUsed = new CCD_STRIP[origStripsUsed.length];
        for (int i = 0; i < origStripsUsed.length; i++) {
            this.ccdStripsUsed[i] = origStripsUsed[i];
        }
        this.refALLoc = orig.getReferenceALLoc();
        this.alLocErr = orig.getReferenceALLocErr();
        this.refACLoc = orig.getReferenceACLoc();
        this.acLocErr = orig.getReferenceACLocErr();
        this.srcCountsByStrip = ArrayCloneUtils.clonePrimitiveArray(orig.getSrcCountsByStrip());
        this.srcCountsErrByStrip = ArrayCloneUtils.clonePrimitiveArray(orig.getSrcCountsErrByStrip());
        this.colourInfo = ArrayCloneUtils.clonePrimitiveArray(orig.getColourInfo());
    }


    /**
     * @return reference time along-scan location
     */
    public double getReferenceALLoc() {
        return refALLoc;
    }


    /**
     * @param refALLoc
     *            the reference time along-scan location to set
     */
    public void setReferenceALLoc(double refALLoc) {
        this.refALLoc = refALLoc;
    }


    /**
     * @return reference time across-scan location
     */
    public double getReferenceACLoc() {
        return refACLoc;
    }


    /**
     * @param refACLoc
     *            the reference time across-scan location to set
     */
    public void setReferenceACLoc(double refACLoc) {
        this.refACLoc = refACLoc;
    }


    /**
     * @return source counts per CCD strip of star signal
     */
    public double[] getSrcCountsByStrip() {
        // Returns the stored array itself, so changes made by the caller change this detection.
        return srcCountsByStrip;
    }


    /**
     * @param srcCountsByStrip
     *            the source counts per CCD strip of star signal to set
     */
    public void setSrcCountsByStrip(double[] srcCountsByStrip) {
        // Stored by reference. Entry i must belong to ccdStripsUsed[i], and the array must be at
        // least as long as ccdStripsUsed, because getAF29SrcCounts reads it by that index.
        this.srcCountsByStrip = srcCountsByStrip;
    }


    /**
     * @return uncertainty of reference time along scan location
     */
    public double getReferenceALLocErr() {
        return alLocErr;
    }


    /**
     * @param alLocErr
     *            the uncertainty of reference time for along scan location to set
     */
    public void setReferenceALLocErr(double alLocErr) {
        this.alLocErr = alLocErr;
    }


    /**
     * @return uncertainty of reference time across scan location
     */
    public double getReferenceACLocErr() {
        return acLocErr;
    }


    /**
     * @param acLocErr
     *            the uncertainty of reference time for across scan location to set
     */
    public void setReferenceACLocErr(double acLocErr) {
        this.acLocErr = acLocErr;
    }


    /**
     * @return source counts uncertainty per CCD strip of star signal
     */
    public double[] getSrcCountsErrByStrip() {
        return srcCountsErrByStrip;
    }


    /**
     * @param srcCountsErrByStrip
     *            the source counts uncertainty per CCD strip of star signal to set
     */
    public void setSrcCountsErrByStrip(double[] srcCountsErrByStrip) {
        // Same ordering and length rule as setSrcCountsByStrip, used by getAF29SrcCountsErr.
        this.srcCountsErrByStrip = srcCountsErrByStrip;
    }


    /**
     * @return available CCD strips
     */
    public CCD_STRIP[] getCcdStripsUsed() {
        return ccdStripsUsed;
    }


    /**
     * @param ccdStripsUsed
     *            the available CCD strips to set
     */
    public void setCcdStripsUsed(CCD_STRIP[] ccdStripsUsed) {
        // Defines the order of both per-strip arrays; reordering it without them would pair counts
        // with the wrong strips.
        this.ccdStripsUsed = ccdStripsUsed;
    }


    /**
     * Source counts per CCD strip (AF2, AF3, ..., AF9) of star signal.
     * Strips not used are NaN.
     * 
     * @return source counts for AF2-AF9
     */
    public double[] getAF29SrcCounts() {
        // Eight slots, one per strip from AF2 to AF9. The slot is the strip number minus AF2's
        // number, so AF2 goes to slot 0. A strip whose number lies outside AF2's number to AF2's
        // number plus 7 throws ArrayIndexOutOfBoundsException. If a strip is listed twice, the
        // later entry wins.
        double[] af29Counts = ArrayUtil.fillArray(8, Double.NaN);
        for (int stripIdx = 0; stripIdx < this.ccdStripsUsed.length; stripIdx++) {
            CCD_STRIP af29Strip = this.ccdStripsUsed[stripIdx];
            af29Counts[af29Strip.getCcdStripNumber() - CCD_STRIP.AF2.getCcdStripNumber()] = srcCountsByStrip[stripIdx];
        }
        return af29Counts;
    }


    /**
     * Source counts uncertainties per CCD strip (AF2, AF3, ..., AF9) of star
     * signal. Strips not used are NaN.
     * 
     * @return source counts uncertainties for AF2-AF9
     */
    public double[] getAF29SrcCountsErr() {
        // Same strip-to-slot mapping as getAF29SrcCounts; slots for unused strips stay NaN.
        double[] af29CountsErr = ArrayUtil.fillArray(8, Double.NaN);
        for (int stripIdx = 0; stripIdx < this.ccdStripsUsed.length; stripIdx++) {
            CCD_STRIP af29Strip = this.ccdStripsUsed[stripIdx];
            af29CountsErr[af29Strip.getCcdStripNumber()
                    - CCD_STRIP.AF2.getCcdStripNumber()] = srcCountsErrByStrip[stripIdx];
        }
        return af29CountsErr;
    }


    /**
     * @return sample-independent colour information
     */
    public float[] getColourInfo() {
        return colourInfo;
    }


    /**
     * @param colourInfo
     *            the sample-independent colour information to set
     */
    public void setColourInfo(float[] colourInfo) {
        this.colourInfo = colourInfo;
    }

}
