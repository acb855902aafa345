/*
 * Holds one window's IPD fit record as plain mutable state: transit and CCD identifiers, the
 * inputs behind the fit (class, rates, predicted AL and AC locations, source G), the fit results
 * (status, fitted G, locations, background, goodness of fit) and four per-sample arrays of mask,
 * fixed background, observed and modelled electrons. Every accessor simply reads or writes one
 * field with no checks, so primitive fields read 0 and object fields read null until set.
 */
package gaia.cu5.caltools.model.dm;

import gaia.cu1.tools.satellite.definitions.CCD_GATE;
import gaia.cu1.tools.satellite.definitions.CCD_STRIP;
import gaia.cu5.caltools.dm.DumbGaiaRoot;
import gaia.cu5.caltools.ipd.dm.IpdStatus;

/**
 * Extends DumbGaiaRoot and adds only fields and accessors; no method here validates or derives any
 * value.
 */
public class WindowModelRecord extends DumbGaiaRoot {

    /**
     * Serialisation version; changing it makes previously serialised records unreadable by
     * standard Java deserialisation.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Class-wide tag shared by every record, not stored per instance.
     */
    public static final String dmVersion = "CalToolsInternal";

    private long transitId;

    private CCD_STRIP ccdStrip;
    private CCD_GATE ccdGate;
    private byte sp1Class;
    private short winAcCentre;
    private short distCi;
    private float srcG;
    private float waveNum;
    private float alRate;
    private float acRate;
    private float predAlLoc;
    private float predAcLoc;
    // This is the status of the fit
    private IpdStatus ipdStatus;
    private float ipdG;
    private float ipdAlLoc;
    private float ipdAcLoc;
    private float bkgElectron;
    /**
     * Goodness of fit of the IPD solution, stored as given; no range is enforced here.
     */
    private float ipdGoF;

    // List of boolean indicating which samples where used by the fitting or not.
    private boolean[] sampleMask;
    // List of background in electrons fixed in input for each sample
    private float[] fixedBkgElectron;
    // Observed sample values
    private float[] obsWinElectron;
    // Modelled sample values
    private float[] modelWinElectron;

    /*
     * Simple getter and setter below:
     * - byte sp1Class;
     * - float alRate;
     * - IpdStatus ipdStatus;
     * - boolean[] sampleMask;
     * - float[] fixedBkgElectron;
     */

    public byte getSp1Class() {
        return sp1Class;
    }

    public void setSp1Class(byte sp1Class) {
        this.sp1Class = sp1Class;
    }

    public float getAlRate() {
        return alRate;
    }

    public void setAlRate(float alRate) {
        this.alRate = alRate;
    }

    /**
     * Returns null until setIpdStatus has been called.
     */
    public IpdStatus getIpdStatus() {
        return ipdStatus;
    }

    public void setIpdStatus(IpdStatus ipdStatus) {
        this.ipdStatus = ipdStatus;
    }

    public boolean[] getSampleMask() {
        return sampleMask;
    }

    /**
     * Keeps the caller's array itself, not a copy, so later writes to that array change this
     * record; nothing checks that its length matches the other sample arrays.
     */
    public void setSampleMask(boolean[] sampleMask) {
        this.sampleMask = sampleMask;
    }

    /**
     * Returns the stored array itself, so edits made through it change the record.
     */
    public float[] getFixedBkgElectron() {
        return fixedBkgElectron;
    }

    public void setFixedBkgElectron(float[] fixedBkgElectron) {
        this.fixedBkgElectron = fixedBkgElectron;
    }

    public long getTransitId() {
        return transitId;
    }

    /**
     * The transit identifier defaults to 0 until set.
     */
    public void setTransitId(long transitId) {
        this.transitId = transitId;
    }

    public CCD_STRIP getCcdStrip() {
        return ccdStrip;
    }

    public void setCcdStrip(CCD_STRIP ccdStrip) {
        this.ccdStrip = ccdStrip;
    }

    public short getWinAcCentre() {
        return winAcCentre;
    }

    public void setWinAcCentre(short winAcCentre) {
        this.winAcCentre = winAcCentre;
    }

    public short getDistCi() {
        return distCi;
    }

    public void setDistCi(short distCi) {
        this.distCi = distCi;
    }

    public float getSrcG() {
        return srcG;
    }

    public void setSrcG(float srcG) {
        this.srcG = srcG;
    }

    public float getWaveNum() {
        return waveNum;
    }

    public void setWaveNum(float waveNum) {
        this.waveNum = waveNum;
    }

    public float getAcRate() {
        return acRate;
    }

    public void setAcRate(float acRate) {
        this.acRate = acRate;
    }

    public float getPredAlLoc() {
        return predAlLoc;
    }

    public void setPredAlLoc(float predAlLoc) {
        this.predAlLoc = predAlLoc;
    }

    public float getPredAcLoc() {
        return predAcLoc;
    }

    public void setPredAcLoc(float predAcLoc) {
        this.predAcLoc = predAcLoc;
    }

    public float getIpdG() {
        return ipdG;
    }

    public void setIpdG(float ipdG) {
        this.ipdG = ipdG;
    }

    public float getIpdAlLoc() {
        return ipdAlLoc;
    }

    public void setIpdAlLoc(float ipdAlLoc) {
        this.ipdAlLoc = ipdAlLoc;
    }

    public float getIpdAcLoc() {
        return ipdAcLoc;
    }

    public void setIpdAcLoc(float ipdAcLoc) {
        this.ipdAcLoc = ipdAcLoc;
    }

    public float getBkgElectron() {
        return bkgElectron;
    }

    public void setBkgElectron(float bkgElectron) {
        this.bkgElectron = bkgElectron;
    }

    public float getIpdGoF() {
        return ipdGoF;
    }

    public void setIpdGoF(float ipdGoF) {
        this.ipdGoF = ipdGoF;
    }

    public float[] getObsWinElectron() {
        return obsWinElectron;
    }

    /**
     * Observed and modelled sample arrays are stored by reference like sampleMask, and their
     * lengths are not checked against each other.
     */
    public void setObsWinElectron(float[] obsWinElectron) {
        this.obsWinElectron = obsWinElectron;
    }

    public float[] getModelWinElectron() {
        return modelWinElectron;
    }

    public void setModelWinElectron(float[] modelWinElectron) {
        this.modelWinElectron = modelWinElectron;
    }

    /**
     * Returns null until setCcdGate is called, as with the strip.
     */
    public CCD_GATE getCcdGate() {
        return ccdGate;
    }

    public void setCcdGate(CCD_GATE ccdGate) {
        this.ccdGate = ccdGate;
    }
}
