package gaia.cu5.caltools.elsf.dm;

import gaia.cu1.mdb.cu1.basictypes.dm.BasicObservation;
import gaia.cu5.caltools.dm.DumbGaiaRoot;

/**
 * This Data Model class combines useful information from AstroObservations
 * with information from the Transit Source class.
 * AstroObservations of the same source within a single transit are accumulated
 * in the object.
 */
public class ElsfSource extends DumbGaiaRoot implements BasicObservation {
    /**
     * Kept at 1, so changing the fields breaks reading of older serialised objects unless this
     * value is updated on purpose.
     */
    private static final long serialVersionUID = 1L;

    /** Data model version. */
    public static final String dmVersion = "CalToolsInternal";

    /**
     * A unique identifier for the transit.
     * Also used in AstroObservation.
     */
    private long transitId;

    /** A unique integer id for the source. */
    private long sourceId;
    /** An array containing the AL location reported. */
    private double[] alLocation;
    /** An array containing the AL location error. */
    private double[] alLocationErr;
    /** An array containing the AC location reported. */
    private double[] acLocation;
    /** An array containing the AC location error. */
    private double[] acLocationErr;
    /** GMag. */
    private float gMag;
    /**
     * Error on gMag, kept in the same units.
     */
    private float gMagErr;
    /** Total flux. */
    private float flux;
    /**
     * Error on flux, kept in the same units.
     */
    private float fluxErr;
    /** Mean AC rate. */
    private double[] acRate;
    /** Mean AL rate. */
    private double[] alRate;
    /** Wave number. */
    private float waveNum;
    /**
     * Error on waveNum, kept in the same units.
     */
    private float waveNumErr;

    /**
     * Getter for alLocation.
     *
     * @return the alLocation.
     */
    public double[] getAlLocation() {
        // Returns the stored array itself, so a caller changing it changes this object; only the
        // setters copy.
        return alLocation;
    }

    /**
     * Setter for alLocation.
     *
     * @param alLocationToSet
     *            the alLocation to set.
     */
    public void setAlLocation(double[] alLocationToSet) {
        // The array is cloned so later changes by the caller do not reach this object. A null
        // argument throws NullPointerException instead of clearing the field.
        this.alLocation = alLocationToSet.clone();
    }

    /**
     * Getter for alLocationErr.
     *
     * @return the alLocationErr.
     */
    public double[] getAlLocationErr() {
        return alLocationErr;
    }

    /**
     * Setter for alLocationErr.
     *
     * @param alLocationErrToSet
     *            the alLocationErr to set.
     */
    public void setAlLocationErr(double[] alLocationErrToSet) {
        this.alLocationErr = alLocationErrToSet.clone();
    }

    /**
     * Getter for acLocation.
     *
     * @return the acLocation.
     */
    public double[] getAcLocation() {
        return acLocation;
    }

    /**
     * Setter for acLocation.
     *
     * @param acLocationToSet
     *            the acLocation to set.
     */
    public void setAcLocation(double[] acLocationToSet) {
        // Cloned like the other array setters; the getters still hand out the internal array.
        this.acLocation = acLocationToSet.clone();
    }

    /**
     * Getter for acLocationErr.
     *
     * @return the acLocationErr.
     */
    public double[] getAcLocationErr() {
        return acLocationErr;
    }

    /**
     * Setter for acLocationErr.
     *
     * @param acLocationErrToSet
     *            the acLocationErr to set.
     */
    public void setAcLocationErr(double[] acLocationErrToSet) {
        this.acLocationErr = acLocationErrToSet.clone();
    }

    /**
     * Getter for acRate.
     *
     * @return the acRate.
     */
    public double[] getAcRate() {
        return acRate;
    }

    /**
     * Setter for acRate.
     *
     * @param acRateToSet
     *            the acRate to set.
     */
    public void setAcRate(double[] acRateToSet) {
        // The arrays hold one value for each accumulated observation of the transit, and nothing
        // checks that they all have the same length.
        this.acRate = acRateToSet.clone();
    }

    /**
     * Getter for alRate.
     *
     * @return the alRate.
     */
    public double[] getAlRate() {
        return alRate;
    }

    /**
     * Setter for alRate.
     *
     * @param alRateToSet
     *            the alRate to set.
     */
    public void setAlRate(double[] alRateToSet) {
        this.alRate = alRateToSet.clone();
    }

    /**
     * Getter for gMag.
     *
     * @return the gMag.
     */
    public float getGMag() {
        return gMag;
    }

    /**
     * Setter for gMag.
     *
     * @param gMagToSet
     *            the gMag to set.
     */
    public void setGMag(float gMagToSet) {
        this.gMag = gMagToSet;
    }

    /**
     * Getter for gMagErr.
     *
     * @return the gMagErr.
     */
    public float getGMagErr() {
        return gMagErr;
    }

    /**
     * Setter for gMagErr.
     *
     * @param gMagErrToSet
     *            the gMagErr to set.
     */
    public void setGMagErr(float gMagErrToSet) {
        this.gMagErr = gMagErrToSet;
    }

    /**
     * Getter for flux.
     *
     * @return the flux.
     */
    public float getFlux() {
        return flux;
    }

    /**
     * Setter for flux.
     *
     * @param fluxToSet
     *            the flux to set.
     */
    public void setFlux(float fluxToSet) {
        this.flux = fluxToSet;
    }

    /**
     * Getter for fluxErr.
     *
     * @return the fluxErr.
     */
    public float getFluxErr() {
        return fluxErr;
    }

    /**
     * Setter for fluxErr.
     *
     * @param fluxErrToSet
     *            the fluxErr to set.
     */
    public void setFluxErr(float fluxErrToSet) {
        this.fluxErr = fluxErrToSet;
    }

    /**
     * Getter for waveNum.
     *
     * @return the waveNum.
     */
    public float getWaveNum() {
        return waveNum;
    }

    /**
     * Setter for waveNum.
     *
     * @param waveNumToSet
     *            the waveNum to set.
     */
    public void setWaveNum(float waveNumToSet) {
        this.waveNum = waveNumToSet;
    }

    /**
     * Getter for waveNumErr.
     *
     * @return the waveNumErr.
     */
    public float getWaveNumErr() {
        return waveNumErr;
    }

    /**
     * Setter for waveNumErr.
     *
     * @param waveNumErrToSet
     *            the waveNumErr to set.
     */
    public void setWaveNumErr(float waveNumErrToSet) {
        this.waveNumErr = waveNumErrToSet;
    }

    /**
     * Getter for sourceId.
     *
     * @return the sourceId.
     */
    public long getSourceId() {
        return sourceId;
    }

    /**
     * Setter for sourceId.
     *
     * @param sourceIdToSet
     *            the sourceId to set.
     */
    public void setSourceId(long sourceIdToSet) {
        this.sourceId = sourceIdToSet;
    }

    // Implement interface BasicObservation
    @Override
    public long getTransitId() {
        return transitId;
    }
    
    /**
     * Part of BasicObservation; the transit id groups the observations merged into this source.
     */
    @Override
    public void setTransitId(long transitIdToSet) {
        transitId = transitIdToSet;
    }

}
