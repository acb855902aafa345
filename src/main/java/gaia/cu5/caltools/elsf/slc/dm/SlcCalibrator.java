/*
 * Carries one calibration sample used in fitting signal level corrections: an OBMT time, an
 * observed value with its variance, a two-dimensional model array, along- and across-scan sample
 * sizes, and three float quantities (acPos, logSrcE, acRate), all exposed through plain getters
 * and setters.
 */
package gaia.cu5.caltools.elsf.slc.dm;

import gaia.cu5.caltools.dm.DumbGaiaRoot;

/**
 * Simple data model for signal level corrections.
 */
public class SlcCalibrator extends DumbGaiaRoot {

    private static final long serialVersionUID = 6320017805462216260L;

    /** Data model version information. */
    public static final String dmVersion = "CalToolsInternal";

    private long af1Obmt;
    private double obs;
    private double var;
    private double[][] model;
    private short acSampleSize;
    private short alSampleSize;
    private float acPos;
    private float logSrcE;
    private float acRate;

    /**
     * Leaves every field at its Java default, so model stays null and the numbers stay zero until
     * they are set.
     */
    public SlcCalibrator() {
    }

    public long getAf1Obmt() {
        return af1Obmt;
    }

    /**
     * The value passed as stripObmt is stored unchanged in af1Obmt.
     */
    public void setAf1Obmt(long stripObmt) {
        this.af1Obmt = stripObmt;
    }

    public double getObs() {
        return obs;
    }

    public void setObs(double obs) {
        this.obs = obs;
    }

    public double getVar() {
        return var;
    }

    public void setVar(double var) {
        this.var = var;
    }

    /**
     * Returns the stored array itself, so a caller's changes alter this sample.
     */
    public double[][] getModel() {
        return model;
    }

    public void setModel(double[][] model) {
        this.model = model;
    }

    public short getAcSampleSize() {
        return acSampleSize;
    }

    public void setAcSampleSize(short acSampleSize) {
        this.acSampleSize = acSampleSize;
    }

    public short getAlSampleSize() {
        return alSampleSize;
    }

    public void setAlSampleSize(short alSampleSize) {
        this.alSampleSize = alSampleSize;
    }

    public float getAcPos() {
        return acPos;
    }

    public void setAcPos(float acPos) {
        this.acPos = acPos;
    }

    public float getLogSrcE() {
        return logSrcE;
    }

    public void setLogSrcE(float logSrcE) {
        this.logSrcE = logSrcE;
    }

    public float getAcRate() {
        return acRate;
    }

    public void setAcRate(float acRate) {
        this.acRate = acRate;
    }
}
