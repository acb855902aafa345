/*
 * Holds, for one transit on one CCD strip, a set of window sample masks: one WindowSampleMask
 * array for each mask kind named in WINDOW_MASK, plus a raw byte array for the source mask. It is
 * a passive holder. Each setter stores the caller's array reference and each getter returns that
 * same reference, with no copying, validation or defaults. A caller that edits an array after
 * setting it therefore changes the stored mask too. Every reference field is null, and transitId
 * is zero, until set.
 */
package gaia.cu5.caltools.ccd.dm;

import gaia.cu1.mdb.cu3.id.dm.WindowSampleMask;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;

public class ObservationMasks {
    /**
     * Together with ccdStrip, this says which observation the masks belong to. Nothing here checks
     * that it agrees with the contents of the mask arrays.
     */
    private long transitId;
    private CCD_STRIP ccdStrip;

    /**
     * Each mask array here has a same-named constant in WINDOW_MASK, in the same field order.
     */
    private WindowSampleMask[] summaryMask;
    private WindowSampleMask[] erasedSampleMask;
    private WindowSampleMask[] deadColumnMask;
    private WindowSampleMask[] hotColumnMask;
    private WindowSampleMask[] belowBiasMask;
    private WindowSampleMask[] nonLinearMask;
    private WindowSampleMask[] saturationMask;
    private WindowSampleMask[] cosmicMask;
    /**
     * Unlike the other masks, this is a plain byte array, and it has no WINDOW_MASK constant.
     */
    private byte[] sourceMask;
    private WindowSampleMask[] gateOverspillMask;
    private WindowSampleMask[] ccdDefectMask;
    private WindowSampleMask[] bloomingMask;

    public WindowSampleMask[] getSummaryMask() {
        return summaryMask;
    }

    public void setSummaryMask(final WindowSampleMask[] summaryMask) {
        this.summaryMask = summaryMask;
    }

    public WindowSampleMask[] getErasedSampleMask() {
        return erasedSampleMask;
    }

    /**
     * The argument is stored as erasedSampleMask regardless of its parameter name.
     */
    public void setErasedSampleMask(final WindowSampleMask[] baflMask) {
        this.erasedSampleMask = baflMask;
    }

    public WindowSampleMask[] getDeadColumnMask() {
        return deadColumnMask;
    }

    public void setDeadColumnMask(final WindowSampleMask[] deadColumnMask) {
        this.deadColumnMask = deadColumnMask;
    }

    public WindowSampleMask[] getHotColumnMask() {
        return hotColumnMask;
    }

    public void setHotColumnMask(final WindowSampleMask[] hotColumnMask) {
        this.hotColumnMask = hotColumnMask;
    }

    public WindowSampleMask[] getBelowBiasMask() {
        return belowBiasMask;
    }

    public void setBelowBiasMask(final WindowSampleMask[] belowBiasMask) {
        this.belowBiasMask = belowBiasMask;
    }

    public WindowSampleMask[] getNonLinearMask() {
        return nonLinearMask;
    }

    public void setNonLinearMask(final WindowSampleMask[] nonLinearMask) {
        this.nonLinearMask = nonLinearMask;
    }

    public WindowSampleMask[] getSaturationMask() {
        return saturationMask;
    }

    public void setSaturationMask(final WindowSampleMask[] saturatedAdusMask) {
        this.saturationMask = saturatedAdusMask;
    }

    /**
     * Reads the cosmicMask field. The accessor pair uses the CosmicRay name that matches the
     * WINDOW_MASK constant.
     */
    public WindowSampleMask[] getCosmicRayMask() {
        return cosmicMask;
    }

    public void setCosmicRayMask(final WindowSampleMask[] cosmicMask) {
        this.cosmicMask = cosmicMask;
    }

    public byte[] getSourceMask() {
        return sourceMask;
    }

    public void setSourceMask(final byte[] sourceMask) {
        this.sourceMask = sourceMask;
    }

    public long getTransitId() {
        return this.transitId;
    }

    public void setTransitId(final long transitId) {
        this.transitId = transitId;
    }

    public CCD_STRIP getCcdStrip() {
        return this.ccdStrip;
    }

    public void setCcdStrip(final CCD_STRIP ccdStrip) {
        this.ccdStrip = ccdStrip;
    }

    public WindowSampleMask[] getGateOverspillMask() {
        return this.gateOverspillMask;
    }

    public void setGateOverspillMask(final WindowSampleMask[] gateOverspillMask) {
        this.gateOverspillMask = gateOverspillMask;
    }

    public WindowSampleMask[] getCCDDefectMask() {
        return this.ccdDefectMask;
    }

    public void setCCDDefectMask(final WindowSampleMask[] ccdDefectMask) {
        this.ccdDefectMask = ccdDefectMask;
    }


    public WindowSampleMask[] getBloomingMask() {
        return this.bloomingMask;
    }


    public void setBloomingMask(final WindowSampleMask[] bloomingMask) {
        this.bloomingMask = bloomingMask;
    }
}
