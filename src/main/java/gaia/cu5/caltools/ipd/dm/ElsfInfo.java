package gaia.cu5.caltools.ipd.dm;

import gaia.cu5.caltools.elsf.dm.ElsfObservationKey;
import gaia.cu5.caltools.elsf.dm.ElsfSolutionKey;
import gaia.cu5.caltools.elsf.manager.ElsfManager;

/**
 * Holds ELSF configuration information required in IPD
 */
public class ElsfInfo {

    /**
     * Key used to retrieve the LSF
     */
    private ElsfObservationKey obsKey;

    /**
     * If obsKey is outside the ELSF grid, this info object
     * holds the observation key parameter values 
     * (AL position and color) that are set to be within the grid 
     */
    private ElsfObservationKey clampedObsKey;

    /** 
     * Flag true if the obsKey parameters are outside the ELSF grid
     * and have been clamped.
     */
    private boolean obsParamsClamped = false;

    /**
     * Used to retrieve LSF 
     */
    private ElsfManager elsfManager;

    /**
     * ELSF ID used to generate PSF/LSF
     */
    private ElsfSolutionKey elsfSolutionKey;

    /**
     * The AF1 OBMT (integer nanoseconds) closest to the TRANSIT.time_sci_obmt
     */
    private long af1ObmtNs;

    public long getAf1ObmtNs() {
        return af1ObmtNs;
    }


    /**
     * This is the AF1 OBMT in integer nanoseconds that is closest to the transit science time.
     */
    public void setAf1ObmtNs(long af1ObmtNs) {
        this.af1ObmtNs = af1ObmtNs;
    }


    public ElsfManager getElsfManager() {
        return elsfManager;
    }


    public void setElsfManager(ElsfManager elsfManager) {
        this.elsfManager = elsfManager;
    }


    public ElsfSolutionKey getElsfSolutionKey() {
        return elsfSolutionKey;
    }


    public void setElsfSolutionKey(ElsfSolutionKey elsfSolutionKey) {
        this.elsfSolutionKey = elsfSolutionKey;
    }


    public ElsfObservationKey getObsKey() {
        return obsKey;
    }


    public void setObsKey(ElsfObservationKey obsKey) {
        this.obsKey = obsKey;
    }


    /**
     * True means the clamped observation key should be used in place of obsKey.
     */
    public boolean getObsParamsClamped() {
        return obsParamsClamped;
    }


    public void setObsParamsClamped(boolean obsParamsClamped) {
        this.obsParamsClamped = obsParamsClamped;
    }


    /**
     * Holds AL position and colour moved inside the ELSF grid. It only has meaning when
     * obsParamsClamped is true.
     */
    public ElsfObservationKey getClampedObsKey() {
        return clampedObsKey;
    }


    public void setClampedObsKey(ElsfObservationKey clampedObsKey) {
        this.clampedObsKey = clampedObsKey;
    }

}
